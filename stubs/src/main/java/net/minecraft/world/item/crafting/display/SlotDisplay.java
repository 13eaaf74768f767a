// Stand-in for Minecraft's SlotDisplay: only what nexus_systems calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** One shown stack. */
public record SlotDisplay(ItemStackTemplate stack) {
    public ItemStack resolveForFirstStack(SlotDisplayContext context) {
        return stack.create();
    }
}
