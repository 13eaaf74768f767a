// Stand-in for Minecraft's AbstractContainerMenu: only what nexus_systems calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Slots and data slots of an open container, the cursor stack, the click rules (PICKUP,
 * QUICK_MOVE, SWAP, CLONE, THROW, PICKUP_ALL) and change detection for syncing.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        lastData.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    // ---- syncing ----

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            lastSlots.set(i, stack);
            items.add(stack);
        }
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            lastData.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, lastCarried, data);
    }

    /** Sends every slot, cursor and data value that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy);
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, lastCarried);
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (lastData.get(i) != now) {
                lastData.set(i, now);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, now);
            }
        }
    }

    /** Client side: a slot's content as sent by the server. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        // A slot index out of range is ignored here; Minecraft's setItem calls getSlot, which
        // throws.
        if (slot >= 0 && slot < slots.size()) slots.get(slot).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    /** Client side: a data slot's value as sent by the server. */
    public void setData(int id, int value) {
        if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).set(value);
    }

    // ---- clicks ----

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Minecraft's clicked wraps a failure in a crash report and leaves the state id alone; its
        // server synchronizer bumps the id for each packet it sends.
        try {
            doClick(slotId, button, input, player);
        } finally {
            incrementStateId();
        }
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        // Drag-splitting is ignored in this stub; in Minecraft QUICK_CRAFT spreads the cursor
        // stack over the dragged slots.
        if (input == ContainerInput.QUICK_CRAFT) return;
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (button == 0) {
                        player.drop(carried, true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (input == ContainerInput.QUICK_MOVE) {
                if (!slot.mayPickup(player)) return;
                // Repeat while the move keeps taking the same item out of the slot.
                ItemStack moved = quickMoveStack(player, slotId);
                // The 64-pass cap is this stub's; Minecraft repeats the quick move with no limit
                // while the same item keeps coming out of the slot.
                for (int guard = 0; guard < 64 && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); guard++) {
                    moved = quickMoveStack(player, slotId);
                }
                return;
            }
            // Minecraft first lets the slot's and the cursor's items claim the click, as bundles
            // do; this stub goes straight to the plain pickup rules.
            ItemStack here = slot.getItem();
            ItemStack cursor = getCarried();
            if (here.isEmpty()) {
                if (!cursor.isEmpty()) {
                    int n = button == 0 ? cursor.getCount() : 1;
                    setCarried(slot.safeInsert(cursor, n));
                }
            } else if (slot.mayPickup(player)) {
                if (cursor.isEmpty()) {
                    int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        setCarried(taken);
                        slot.onTake(player, taken);
                    });
                } else if (slot.mayPlace(cursor)) {
                    if (ItemStack.isSameItemSameComponents(here, cursor)) {
                        int n = button == 0 ? cursor.getCount() : 1;
                        setCarried(slot.safeInsert(cursor, n));
                    } else if (cursor.getCount() <= slot.getMaxStackSize(cursor)) {
                        setCarried(here);
                        slot.setByPlayer(cursor);
                    }
                } else if (ItemStack.isSameItemSameComponents(here, cursor)) {
                    slot.tryRemove(here.getCount(), cursor.getMaxStackSize() - cursor.getCount(), player)
                            .ifPresent(taken -> {
                                cursor.grow(taken.getCount());
                                slot.onTake(player, taken);
                            });
                }
            }
            slot.setChanged();
        } else if (input == ContainerInput.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotId);
            ItemStack swap = inventory.getItem(button);
            ItemStack here = slot.getItem();
            if (swap.isEmpty() && here.isEmpty()) return;
            if (swap.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, here);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, here);
                }
            } else if (here.isEmpty()) {
                if (slot.mayPlace(swap)) {
                    int max = slot.getMaxStackSize(swap);
                    if (swap.getCount() > max) {
                        slot.setByPlayer(swap.split(max));
                    } else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(swap);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(swap)) {
                int max = slot.getMaxStackSize(swap);
                if (swap.getCount() > max) {
                    slot.setByPlayer(swap.split(max));
                    slot.onTake(player, here);
                    if (!inventory.add(here)) player.drop(here, true);
                } else {
                    inventory.setItem(button, here);
                    slot.setByPlayer(swap);
                    slot.onTake(player, here);
                }
            }
        } else if (input == ContainerInput.CLONE && player.isCreative() && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (input == ContainerInput.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
            if (!thrown.isEmpty()) player.drop(thrown, true);
        } else if (input == ContainerInput.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = slots.get(slotId);
            if (carried.isEmpty() || clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
            for (int pass = 0; pass < 2; pass++) {
                // Always scans from the first slot; Minecraft scans from the last slot backwards
                // when button is 1.
                for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                    Slot slot = slots.get(i);
                    ItemStack here = slot.getItem();
                    if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, carried)
                            || !slot.mayPickup(player) || !canTakeItemForPickAll(carried, slot)) continue;
                    if (pass == 0 && here.getCount() == here.getMaxStackSize()) continue;
                    ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
        }
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    /** The menu closes: what is left on the cursor goes back to the player. */
    public void removed(Player player) {
        // Runs on either side here; Minecraft returns the cursor only for a server player, and
        // drops it if that player is dead or disconnected.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            setCarried(ItemStack.EMPTY);
        }
    }

    /**
     * Moves the stack into the slots [start, end): first onto matching stacks, then into empty
     * slots; shrinks the stack by what moved and says whether anything did.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
