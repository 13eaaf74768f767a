// Stand-in for Minecraft's Slot: only what nexus_systems calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** The slot's index in its menu, set by addSlot. */
    public int index;
    /**
     * The x and y positions can be changed here, but Minecraft's Slot declares both as final.
     */
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public void onQuickCraft(ItemStack oldStack, ItemStack newStack) {
        int diff = newStack.getCount() - oldStack.getCount();
        if (diff > 0) onQuickCraft(newStack, diff);
    }

    protected void onQuickCraft(ItemStack stack, int amount) {
    }

    protected void checkTakeAchievements(ItemStack stack) {
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void setByPlayer(ItemStack stack) {
        setByPlayer(stack, getItem());
    }

    public void setByPlayer(ItemStack stack, ItemStack previous) {
        set(stack);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getContainerSlot() {
        return slot;
    }

    public boolean allowModification(Player player) {
        return mayPickup(player) && mayPlace(getItem());
    }

    public Optional<ItemStack> tryRemove(int count, int limit, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && limit < getItem().getCount()) return Optional.empty();
        int n = Math.min(count, limit);
        ItemStack taken = remove(n);
        if (taken.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, taken);
        return Optional.of(taken);
    }

    public ItemStack safeTake(int count, int limit, Player player) {
        Optional<ItemStack> taken = tryRemove(count, limit, player);
        taken.ifPresent(stack -> onTake(player, stack));
        return taken.orElse(ItemStack.EMPTY);
    }

    public ItemStack safeInsert(ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }

    /** Puts up to amount of stack here; returns what is left of stack. */
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int n = Math.min(Math.min(amount, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (n <= 0) return stack;
        if (here.isEmpty()) {
            setByPlayer(stack.split(n));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(n);
            here.grow(n);
            setByPlayer(here);
        }
        return stack;
    }
}
