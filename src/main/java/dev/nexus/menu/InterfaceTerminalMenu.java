/*
 * Shows the pattern slots of each pattern-inventory machine in the network as rows of nine, in a
 * four-row window the player scrolls. On the server, ServerView maps each slot to a host through
 * the current scroll offset and reads and writes straight through to that host's pattern handler.
 * On the client, ClientView is a plain container filled by the slot sync, and row details arrive
 * separately through applyRows. Every REFRESH broadcasts, the server rebuilds the sorted host list
 * and sends the visible rows; a scroll click does the same at once.
 */
package dev.nexus.menu;

import dev.nexus.registry.NexusMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Machine Terminal GUI: one row per pattern-holding machine in the network,
 * nine pattern slots each, four rows visible at a time. The server view is
 * backed by the machine hosts, the client view by synced slots.
 */
public final class InterfaceTerminalMenu extends NexusMenu {
    public static final int ROWS = 4;
    public static final int COLS = 9;
    public static final int SLOTS = ROWS * COLS;

    /**
     * True only for an encoded pattern whose processing flag matches the row's machine, so
     * crafting patterns stay out of processing rows and the reverse.
     */
    private static boolean isPatternFor(ItemStack stack, boolean processing) {
        var p = stack.get(dev.nexus.registry.NexusComponents.ENCODED_PATTERN.get());
        return p != null && p.processing() == processing;
    }

    /**
     * The number of broadcastChanges calls between host rebuilds on the server.
     */
    private static final int REFRESH = 40;

    private final @Nullable dev.nexus.blockentity.CableBlockEntity terminal;
    private final @Nullable net.minecraft.core.Direction face;
    private final View view;

    private interface View {
        boolean rowExists(int row);
        boolean accepts(int row, ItemStack stack);
    }

    private final class ServerView implements net.minecraft.world.Container, View {
        private @Nullable dev.nexus.core.crafting.PatternInventoryHost host(int slot) {
            // Example: with scroll 2, slot 13 maps to host row 3, column 4. Past the end of the
            // list there is no host, so reads give EMPTY and writes are ignored.
            int row = scroll + slot / COLS;
            return row < hosts.size() ? hosts.get(row) : null;
        }

        @Override public boolean rowExists(int row) { return scroll + row < hosts.size(); }

        @Override public boolean accepts(int row, ItemStack stack) {
            // The row's first slot locates its host, and validity is checked against that host's
            // pattern slot 0.
            var host = host(row * COLS);
            return host != null && host.patterns().isItemValid(0, stack);
        }

        @Override public int getContainerSize() { return SLOTS; }
        @Override public boolean isEmpty() { return false; }

        @Override public ItemStack getItem(int slot) {
            var h = host(slot);
            return h == null ? ItemStack.EMPTY : h.patterns().getStackInSlot(slot % COLS);
        }

        @Override public ItemStack removeItem(int slot, int amount) {
            var h = host(slot);
            return h == null ? ItemStack.EMPTY : h.patterns().extractItem(slot % COLS, amount, false);
        }

        /**
         * Requests 64, above the one-item slot limit, so whatever the slot holds is removed.
         */
        @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 64); }

        @Override public void setItem(int slot, ItemStack stack) {
            var h = host(slot);
            if (h != null) h.patterns().setStackInSlot(slot % COLS, stack);
        }

        @Override public int getMaxStackSize() { return 1; }
        @Override public void setChanged() {}
        @Override public boolean stillValid(Player player) { return true; }
        @Override public void clearContent() {}
    }

    /** Client-side mirror of the visible pattern rows. */
    private final class ClientView extends dev.nexus.core.ListenedContainer implements View {
        ClientView() { super(SLOTS); }

        /**
         * On the client, rows beyond the last synced row list are inactive.
         */
        @Override public boolean rowExists(int row) { return row < clientRows.size(); }

        @Override public boolean accepts(int row, ItemStack stack) {
            return row < clientRows.size() && isPatternFor(stack, clientRows.get(row).processing());
        }

        @Override public int getMaxStackSize() { return 1; }
    }

    private final class PatternSlot extends Slot {
        PatternSlot(net.minecraft.world.Container container, int index) { super(container, index, 0, 0); }

        /**
         * Slots in rows with no machine are hidden, and mayPlace refuses items there.
         */
        @Override public boolean isActive() { return view.rowExists(getContainerSlot() / COLS); }
        @Override public boolean mayPlace(ItemStack stack) { return view.accepts(getContainerSlot() / COLS, stack); }
        @Override public int getMaxStackSize() { return 1; }
    }

    private List<dev.nexus.core.crafting.PatternInventoryHost> hosts = List.of();
    private int scroll;
    private int refresh;

    /** Client state: the current four rows, for the screen to draw. */
    private List<dev.nexus.net.InterfaceRowsPayload.Row> clientRows = List.of();
    private int clientTotal;

    public InterfaceTerminalMenu(int id, Inventory inv,
                                 dev.nexus.blockentity.CableBlockEntity cable, net.minecraft.core.Direction face) {
        this(id, inv, cable.getBlockPos(), cable, face);
    }

    /** Client side. */
    public InterfaceTerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null, null);
    }

    private InterfaceTerminalMenu(int id, Inventory inv, BlockPos pos,
                                  @Nullable dev.nexus.blockentity.CableBlockEntity be,
                                  @Nullable net.minecraft.core.Direction face) {
        super(NexusMenus.INTERFACE_TERMINAL.get(), id, inv, pos, be);
        this.terminal = be;
        this.face = face;
        this.view = be != null ? new ServerView() : new ClientView();
        // Both sides build the same slots; only the container behind the view differs.
        for (int i = 0; i < SLOTS; i++) addSlot(new PatternSlot((net.minecraft.world.Container) view, i));
        addPlayerInventory(inv);
        // Server menus start with a host list, so the slots resolve before the first refresh.
        if (be != null) rebuildHosts();
    }

    public java.util.List<dev.nexus.net.InterfaceRowsPayload.Row> rows() { return clientRows; }

    public int totalRows() { return clientTotal; }

    public void applyRows(dev.nexus.net.InterfaceRowsPayload payload) {
        clientRows = payload.rows();
        clientTotal = payload.totalRows();
    }

    private void rebuildHosts() {
        var net = terminal == null ? null : terminal.getNetwork();
        List<dev.nexus.core.crafting.PatternInventoryHost> list = new ArrayList<>();
        if (net != null) {
            for (var host : dev.nexus.core.crafting.PatternHost.all(net)) {
                if (host instanceof dev.nexus.core.crafting.PatternInventoryHost ih) list.add(ih);
            }
        }
        // Crafting-pattern machines before processing ones, then by position:
        // a stable order.
        list.sort(java.util.Comparator
                .comparingInt((dev.nexus.core.crafting.PatternInventoryHost h) -> h.acceptsProcessing() ? 1 : 0)
                .thenComparing(h -> h.hostPos().asLong()));
        hosts = list;
        // Keeps the window inside the list. With 10 hosts, a scroll of 8 becomes 6. With 2 hosts
        // the upper bound is negative, and max gives 0.
        scroll = Math.max(0, Math.min(scroll, hosts.size() - ROWS));
    }

    private void sendRows() {
        // Only a server player receives rows; on the client this returns at once.
        if (!(player instanceof ServerPlayer sp)) return;
        List<dev.nexus.net.InterfaceRowsPayload.Row> rows = new ArrayList<>();
        for (int r = 0; r < ROWS && scroll + r < hosts.size(); r++) {
            var h = hosts.get(scroll + r);
            rows.add(new dev.nexus.net.InterfaceRowsPayload.Row(h.hostPos(), h.hostIcon(), h.hostLabel(), h.acceptsProcessing()));
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new dev.nexus.net.InterfaceRowsPayload(containerId, hosts.size(), scroll, rows));
    }

    @Override
    public void broadcastChanges() {
        // refresh starts at 0, so the first call rebuilds and sends right away, and after that
        // every 40 calls.
        if (terminal != null && --refresh <= 0) {
            refresh = REFRESH;
            rebuildHosts();
            sendRows();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is the requested first row; negative or oversized ids are refused.
        if (id < 0 || id > 100000) return false;
        if (terminal != null) {
            // Clamped the same way as in rebuildHosts. On the client the click is only
            // acknowledged.
            scroll = Math.max(0, Math.min(id, hosts.size() - ROWS));
            sendRows();
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < SLOTS) return moveToPlayer(index);
        if (isPlayerSlot(index)) return moveFromPlayer(index, 0, SLOTS);
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client, terminal and face are null, so only the base check applies. On the
        // server, the part on that face must still be a machine terminal.
        return super.stillValid(player) && (terminal == null || face == null
                || terminal.part(face) != null
                && terminal.part(face).type == dev.nexus.part.PartType.MACHINE_TERMINAL);
    }
}
