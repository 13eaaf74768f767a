package dev.nexus.core.wireless;

import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.config.NexusConfig;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the network a wireless terminal bound to a global position can reach.
 */
public final class WirelessAccess {

    public static final double DIRECT_RANGE = 96.0;

    private WirelessAccess() {
    }

    /**
     * The network at {@code link} if the player can reach it: directly within the terminal range in
     * the same dimension, through any quantum antenna on the network, or within range of one of
     * its antennas in the same dimension. {@code null} when unloaded or out of reach.
     */
    public static @Nullable Network reach(Player player, GlobalPos link) {
        // Only a server-side level has a server; on the client nothing is reachable.
        if (player.level().getServer() == null) {
            return null;
        }
        ServerLevel level = player.level().getServer().getLevel(link.dimension());
        // The loaded check comes first so no network lookup touches an unloaded position.
        if (level == null || !level.isLoaded(link.pos())) {
            return null;
        }

        Network network = NetworkManager.get(level).getNetwork(link.pos());
        if (network == null) {
            return null;
        }

        boolean sameDimension = player.level().dimension().equals(link.dimension());
        // closerThan is strict, so a player at exactly the range is not in direct reach.
        if (sameDimension && player.blockPosition().closerThan(link.pos(), NexusConfig.terminalRange())) {
            return network;
        }
        for (AntennaBlockEntity antenna : network.nodesOf(AntennaBlockEntity.class)) {
            // A quantum antenna grants reach from any distance or dimension, and its range is
            // never checked.
            if (antenna.isQuantum()) {
                return network;
            }
            if (sameDimension && player.blockPosition().closerThan(antenna.getBlockPos(), antenna.range())) {
                return network;
            }
        }
        return null;
    }

    /**
     * The translation key explaining why {@link #reach} refused: not loaded, another dimension,
     * or out of range.
     */
    public static String failureKey(Player player, GlobalPos link) {
        // Meant for after reach returned null. Range is never retested, so a reachable link still
        // gets out_of_range.
        ServerLevel level = player.level().getServer() == null
                ? null
                : player.level().getServer().getLevel(link.dimension());
        if (level == null
                || !level.isLoaded(link.pos())
                || NetworkManager.get(level).getNetwork(link.pos()) == null) {
            return "nexus_systems.wireless.not_loaded";
        }
        if (!player.level().dimension().equals(link.dimension())) {
            return "nexus_systems.wireless.other_dimension";
        }
        return "nexus_systems.wireless.out_of_range";
    }

    /** The dimension's translated name where a translation exists, else the raw id. Slashes in the
        path become dots in the key. */
    public static Component dimensionName(ResourceKey<Level> dimension) {
        Identifier id = dimension.identifier();
        // Example: dimension "example:deep/caves" gives key
        // "nexus_systems.dimension.example.deep.caves" and falls back to "example:deep/caves".
        return Component.translatableWithFallback(
                "nexus_systems.dimension." + id.getNamespace() + "."
                        + id.getPath().replace('/', '.'),
                id.toString());
    }
}
