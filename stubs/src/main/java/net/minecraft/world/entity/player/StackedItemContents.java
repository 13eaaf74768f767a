// Stand-in for Minecraft's StackedItemContents: only what nexus_systems calls.
package net.minecraft.world.entity.player;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Counts of the items offered to a recipe look-up. */
public class StackedItemContents {
    private final Map<Item, Integer> counts = new LinkedHashMap<>();

    /**
     * Counts any non-empty stack; Minecraft skips damaged, enchanted or renamed stacks here.
     */
    public void accountSimpleStack(ItemStack stack) {
        if (!stack.isEmpty()) accountStack(stack, stack.getCount());
    }

    public void accountStack(ItemStack stack, int max) {
        if (!stack.isEmpty()) counts.merge(stack.getItem(), Math.min(max, stack.getCount()), Integer::sum);
    }

    public int count(Item item) {
        return counts.getOrDefault(item, 0);
    }

    public void clear() {
        counts.clear();
    }
}
