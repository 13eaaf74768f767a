/*
 * Two server-side event handlers tie network blocks to players. When a real, non-fake player
 * places a block whose block entity is an unowned network node, the node records that player and
 * the current game time, and the player's name is stored in the saved access data. Breaking any
 * network block is cancelled unless the breaking player holds the configure permission on the
 * network found at that position.
 */
package dev.nexus.core.security;

import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.NetworkNodeBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Claims placed nodes for their placer and guards network blocks against breaking. */
public final class AccessEvents {

    private AccessEvents() {}

    /** A node without an owner is claimed by the player who placed it. */
    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Player player)
                || player instanceof FakePlayer) return;
        if (level.getBlockEntity(event.getPos()) instanceof NetworkNodeBlockEntity node
                && node.owner() == null) {
            // The placement time later decides the network's owner in NetworkAccess.ownerOf, where
            // the earliest-placed owned node wins.
            node.setOwner(player.getUUID(), level.getGameTime());
            NetworkAccess.get(level.getServer()).rememberName(player.getUUID(), player.getGameProfile().name());
        }
    }

    @SubscribeEvent
    public static void broken(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getState().getBlock() instanceof NetworkBlock)) return;
        var network = NetworkManager.find(level, event.getPos());
        if (!NetworkAccess.check(network, event.getPlayer(), NetworkAccess.CONFIG)) {
            event.setCanceled(true);
        }
    }
}
