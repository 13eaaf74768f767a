// Stand-in for AE2's AEItemKey: only what nexus_systems calls.
package appeng.api.stacks;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** An item with its components; equal keys mean stackable items. */
public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
    }

    /** Null for an empty stack. */
    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    public ItemStack toStack() {
        return stack.copy();
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey k && ItemStack.isSameItemSameComponents(stack, k.stack);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashItemAndComponents(stack);
    }

    @Override
    public String toString() {
        return stack.toString();
    }
}
