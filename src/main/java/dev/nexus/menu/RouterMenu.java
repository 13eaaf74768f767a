/*
 * Shows a router controller's status lines. The client starts with an empty list and replaces it
 * each time a RouterStatusPayload arrives through apply. On the server, broadcastChanges counts
 * down and sends the router's current status lines once every 20 broadcasts. Because countdown
 * starts at 0, the first broadcast sends at once: --countdown gives -1, which is not above 0.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.registry.NexusMenus;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Shows a router controller's status lines, pushed from the server every 20 broadcasts.
 */
public final class RouterMenu extends NexusMenu {

    @Nullable
    private final RouterControllerBlockEntity router;

    /**
     * Only used on the server, to space status payloads 20 broadcasts apart.
     */
    private int countdown;

    private List<Component> lines = List.of();

    public RouterMenu(int id, Inventory inv, RouterControllerBlockEntity be) {
        this(id, inv, be.getBlockPos(), be);
    }

    public RouterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null);
    }

    private RouterMenu(int id, Inventory inv, net.minecraft.core.BlockPos pos,
            @Nullable RouterControllerBlockEntity be) {
        super(NexusMenus.ROUTER.get(), id, inv, pos, be);
        this.router = be;
    }

    /** The screen draws these as its status readout. */
    public List<Component> lines() {
        return lines;
    }

    /** Applies a payload from the server. Client side. */
    public void apply(dev.nexus.net.RouterStatusPayload payload) {
        // An unmodifiable copy is stored, so later changes to the payload's list cannot reach the
        // screen.
        this.lines = List.copyOf(payload.lines());
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // The client has no router, so it never sends anything.
        if (router == null || !(player instanceof ServerPlayer sp)) return;
        if (--countdown > 0) return;
        // The counter is reset before sending, so the next 19 broadcasts return early.
        countdown = 20;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new dev.nexus.net.RouterStatusPayload(containerId, router.statusLines()));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
