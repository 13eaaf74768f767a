package dev.nexus.menu;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.registry.NexusMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The filter screen of a held storage cell: eighteen ghost filter slots and two card slots,
 * each card type allowed only once. On the server every change is written back to the cell's
 * components; an empty filter or empty card set removes its component. The clear button
 * clears the filter, not the cards.
 */
public final class CellFilterMenu extends NexusMenu {
    public static final int BUTTON_CLEAR = 0;

    private final InteractionHand hand;
    private final ListenedContainer filter = new ListenedContainer(18);
    private final ListenedContainer cards = new ListenedContainer(2);
    private final int heldSlot;
    private final net.minecraft.world.item.ItemStack cell;

    public CellFilterMenu(int id, Inventory inv, InteractionHand hand) {
        super(NexusMenus.CELL_FILTER.get(), id, inv, inv.player.blockPosition(), null);
        this.hand = hand;
        // -1 marks the off hand. Otherwise this is the hotbar index, 0 to 8, of the held cell.
        this.heldSlot = hand == InteractionHand.MAIN_HAND ? inv.getSelectedSlot() : -1;
        // The stack object is kept and later compared by identity, not by contents.
        this.cell = inv.player.getItemInHand(hand);

        // Saved contents are loaded before the listeners are attached, so loading does not trigger
        // a save.
        var saved =
                cell.get(dev.nexus.registry.NexusComponents.CELL_FILTER.get());
        if (saved != null) {
            saved.copyInto(filter.getItems());
        }
        var savedCards =
                cell.get(dev.nexus.registry.NexusComponents.CELL_CARDS.get());
        if (savedCards != null) {
            savedCards.copyInto(cards.getItems());
        }

        for (int i = 0; i < 18; i++) {
            addSlot(new GhostSlot(filter, i, false, 1));
        }
        for (int i = 0; i < 2; i++) {
            int at = i;
            addSlot(
                    new Slot(cards, i, 0, 0) {
                        @Override
                        public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
                            if (!StorageCellItem.isCellCard(stack)) {
                                return false;
                            }
                            for (int j = 0; j < 2; j++) {
                                // A card already in the other slot blocks a second of the same
                                // item. The slot's own content is skipped, so a card can be
                                // replaced in place.
                                if (j != at && cards.getItem(j).is(stack.getItem())) {
                                    return false;
                                }
                            }
                            return true;
                        }

                        @Override
                        public int getMaxStackSize() {
                            return 1;
                        }
                    });
        }
        addPlayerInventory(inv);

        // Listeners exist only on the server, so the client never writes the cell's components.
        if (isServer()) {
            filter.addListener(c -> save());
            cards.addListener(c -> save());
        }
    }

    public CellFilterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // floorMod maps any received varint to a valid hand.
        this(id, inv, InteractionHand.values()[Math.floorMod(buf.readVarInt(), 2)]);
    }

    private void save() {
        // Only write while the cell this menu was opened for is still in the hand.
        if (player.getItemInHand(hand) != cell || !(cell.getItem() instanceof StorageCellItem)) {
            return;
        }
        java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        for (int i = 0; i < filter.getContainerSize(); i++) {
            // Each filter entry is stored with a count of 1, or 0 when empty, whatever the ghost
            // slot shows.
            items.add(filter.getItem(i).copyWithCount(filter.getItem(i).isEmpty() ? 0 : 1));
        }
        // An all-blank filter is no filter: delete the component rather than persist noise.
        boolean empty = items.stream().allMatch(net.minecraft.world.item.ItemStack::isEmpty);
        if (empty) {
            cell.remove(dev.nexus.registry.NexusComponents.CELL_FILTER.get());
        } else {
            cell.set(
                    dev.nexus.registry.NexusComponents.CELL_FILTER.get(),
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(items));
        }
        // Cards are stored as whole stacks; no cards removes the component.
        if (cards.isEmpty()) {
            cell.remove(dev.nexus.registry.NexusComponents.CELL_CARDS.get());
        } else {
            cell.set(
                    dev.nexus.registry.NexusComponents.CELL_CARDS.get(),
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(cards.getItems()));
        }
    }

    public ListenedContainer filter() {
        return filter;
    }

    public ListenedContainer cards() {
        return cards;
    }

    /** Index of the first card slot, right after the filter slots. */
    public int cardStart() {
        return 18;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player p) {
        // The held cell must not be moved while its filter is open.
        if (heldSlot >= 0 && slotId == playerStart + 27 + heldSlot) {
            return; // a click on the hotbar slot holding the cell.
        }
        if (type == ContainerInput.SWAP
                && heldSlot >= 0
                && button == heldSlot) { // a number-key swap with the cell's hotbar slot.
            return;
        }
        // Button 40 is the offhand swap: ignore it while the cell is in the off hand.
        if (type == ContainerInput.SWAP && hand == InteractionHand.OFF_HAND && button == 40) {
            return;
        }
        super.clicked(slotId, button, type, p);
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        if (id != BUTTON_CLEAR) {
            return false;
        }
        filter.clearContent(); // listener re-saves, deleting the component
        return true;
    }

    @Override
    public boolean stillValid(Player p) {
        // The menu closes once the original stack leaves the hand or stops being a storage cell.
        return p.getItemInHand(hand) == cell && cell.getItem() instanceof StorageCellItem;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Card slots are indices 18 and 19.
        int cardEnd = cardStart() + 2;
        if (index >= cardStart() && index < cardEnd) { // card slots → player inventory.
            return moveToPlayer(index);
        }
        // Player inventory → card slots: only cards qualify.
        if (isPlayerSlot(index) && StorageCellItem.isCellCard(slots.get(index).getItem())) {
            return moveFromPlayer(index, cardStart(), cardEnd);
        }
        return ItemStack.EMPTY; // ghost slots and everything else: nothing moves.
    }
}
