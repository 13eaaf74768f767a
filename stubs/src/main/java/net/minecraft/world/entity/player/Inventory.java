// Stand-in for Minecraft's Inventory: only what nexus_systems calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0..8 the hotbar), 4 armour slots (36..39) and the offhand (40). */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();
    private final List<ItemStack> main;
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < SIZE; i++) items.add(ItemStack.EMPTY);
        this.main = items.subList(0, INVENTORY_SIZE);
    }

    /** The 36 main and hotbar stacks, as a live view. */
    public List<ItemStack> getNonEquipmentItems() {
        return main;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** The held hotbar slot (0..8). */
    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(items, slot, amount);
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < SIZE; i++) {
            if (items.get(i) == stack) {
                items.set(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < SIZE; i++) items.set(i, ItemStack.EMPTY);
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Adds the stack to matching stacks, then to free main slots; the stack given shrinks by what
     * went in. True when all of it went in.
     */
    public boolean add(ItemStack stack) {
        // Minecraft's add first tries the held stack and the offhand stack before the other slots.
        // For a player with infinite materials it empties the stack and returns true. This stub
        // does neither.
        if (stack.isEmpty()) return false;
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int move = Math.min(stack.getCount(), getMaxStackSize(s) - s.getCount());
                if (move > 0) {
                    s.grow(move);
                    stack.shrink(move);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            items.set(free, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
        }
        return true;
    }

    public boolean add(int slot, ItemStack stack) {
        if (slot < 0) return add(stack);
        if (!items.get(slot).isEmpty()) return false;
        items.set(slot, stack.copy());
        stack.setCount(0);
        return true;
    }

    /** Adds what fits and drops the rest at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : items) if (s.is(item)) n += s.getCount();
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : items) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }
}
