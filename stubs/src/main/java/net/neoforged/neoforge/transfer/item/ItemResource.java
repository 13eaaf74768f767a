// Stand-in for NeoForge's ItemResource: only what nexus_systems calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.transfer.resource.Resource;

/** An item with its components and no count. */
public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    /** A count-1 stack never handed out. */
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public static ItemResource of(ItemLike item) {
        return of(new ItemStack(item));
    }

    @Override
    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    public Item getItem() {
        return prototype.getItem();
    }

    public DataComponentMap getComponents() {
        return prototype.getComponents();
    }

    public <T> ItemResource with(DataComponentType<T> type, T value) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = prototype.copy();
        copy.set(type, value);
        return new ItemResource(copy);
    }

    public ItemResource without(DataComponentType<?> type) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = prototype.copy();
        copy.remove(type);
        return new ItemResource(copy);
    }

    public int getMaxStackSize() {
        return prototype.getMaxStackSize();
    }

    public boolean matches(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(prototype, stack);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return prototype.copyWithCount(count);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ItemResource other && ItemStack.isSameItemSameComponents(prototype, other.prototype);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashItemAndComponents(prototype);
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemResource[EMPTY]" : "ItemResource[" + prototype.getItem() + prototype.getComponentsPatch() + "]";
    }
}
