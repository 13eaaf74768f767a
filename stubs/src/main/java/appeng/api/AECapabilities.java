// Stand-in for AE2's AECapabilities: only what nexus_systems uses.
package appeng.api;

import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.storage.MEStorage;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public final class AECapabilities {
    private AECapabilities() {}

    public static final BlockCapability<IInWorldGridNodeHost, @Nullable Direction> IN_WORLD_GRID_NODE_HOST =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("ae2", "inworld_gridnode_host"),
                    IInWorldGridNodeHost.class);

    public static final BlockCapability<MEStorage, @Nullable Direction> ME_STORAGE =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("ae2", "me_storage"), MEStorage.class);
}
