package dev.nexus.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** A configuration-only slot backed by a plain {@link Container}: no item ever
 *  really lives in it; clicks are interpreted into a filter entry. Count
 *  support is optional per slot, capped at {@link #max()}. */
public class GhostSlot extends Slot {
    private final boolean counts;
    private final int max;

    public GhostSlot(Container container, int index, boolean counts, int max) {
        super(container, index, 0, 0);
        this.counts = counts;
        this.max = max;
    }

    public boolean allowsCounts() { return counts; }

    public int max() { return max; }

    public boolean isEnabled() { return true; }

    /**
     * Both pick-up and placing are refused, so vanilla click handling never moves a real item
     * here. Content changes only through interpret().
     */
    @Override public boolean mayPickup(Player player) { return false; }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    /**
     * Interprets a click into the slot's new content. Shift-clicks clear the
     * slot; returns {@code null} for click types that are not handled here.
     */
    public @Nullable ItemStack interpret(ItemStack carried, int button, net.minecraft.world.inventory.ContainerInput type) {
        ItemStack cur = getItem();
        // Shift-click always clears, whatever the cursor holds.
        if (type == net.minecraft.world.inventory.ContainerInput.QUICK_MOVE) return ItemStack.EMPTY;
        if (type != net.minecraft.world.inventory.ContainerInput.PICKUP) return null;
        if (carried.isEmpty()) {
            // Left-click with an empty cursor clears.
            if (button == 0) return ItemStack.EMPTY;
            // Non-count ghosts have no pick-one-and-hold mode (it would look
            // like a working item slot) — right-click there clears.
            if (!allowsCounts() || cur.isEmpty()) return ItemStack.EMPTY;
            // Count ghosts: one step DOWN (to nothing, at the bottom).
            return cur.getCount() <= 1 ? ItemStack.EMPTY : cur.copyWithCount(cur.getCount() - 1);
        }
        // A slot without counts always stores exactly one of the carried item.
        if (!allowsCounts()) return carried.copyWithCount(1);
        // Right-click with the SAME item increments up to max. Everything else
        // sets the count outright (right: one, left: the whole cursor stack, capped).
        if (button == 1 && ItemStack.isSameItemSameComponents(cur, carried))
            return cur.copyWithCount(Math.min(max, cur.getCount() + 1));
        // With max 64, a left-click carrying 40 sets 40 and a right-click sets 1. With max 1, both
        // set 1.
        return carried.copyWithCount(Math.min(max, button == 1 ? 1 : carried.getCount()));
    }

    /** Clamps a stack to what this slot holds as a ghost entry. */
    public ItemStack normalize(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        return stack.copyWithCount(allowsCounts() ? Math.max(1, Math.min(max, stack.getCount())) : 1);
    }
}
