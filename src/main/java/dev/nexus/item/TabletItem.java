/*
 * Defines the tablet item. Using it on the server sends an OpenTabletPayload to that player, and
 * the client opens the manual when the payload arrives. The item keeps no state and is never
 * consumed.
 */
package dev.nexus.item;

import dev.nexus.net.OpenTabletPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The tablet: using it opens the manual on its first page, the same way {@code /nexus manual} does.
 */
public final class TabletItem extends Item {

    public TabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The server tells the client to open the manual; the client only reports success.
        if (player instanceof ServerPlayer sp) {
            // The client copy of use sends nothing; only the server instance reaches this line.
            PacketDistributor.sendToPlayer(sp, new OpenTabletPayload(""));
        }
        // Both sides return SUCCESS, so the use counts as handled on the client and on the server
        // alike.
        return InteractionResult.SUCCESS;
    }
}
