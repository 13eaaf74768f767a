// Stand-in for Minecraft's RecipeDisplay: only what nexus_systems calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe shows; here only its result. */
public record RecipeDisplay(SlotDisplay result) {
    public RecipeDisplay(ItemStackTemplate result) {
        this(new SlotDisplay(result));
    }
}
