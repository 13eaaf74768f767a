// Stand-in for AE2's IManagedGridNode: only what nexus_systems calls.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.ValueIOSerializable;

import org.jetbrains.annotations.Nullable;

/** A grid node kept by its owner: configured first, created once the owner is in a level. */
public interface IManagedGridNode extends ValueIOSerializable {
    IManagedGridNode setInWorldNode(boolean inWorld);

    IManagedGridNode setTagName(String tagName);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setVisualRepresentation(ItemLike item);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    /** Null until created. */
    @Nullable
    IGridNode getNode();
}
