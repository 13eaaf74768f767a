// Stand-in for Minecraft's RecipeBookCategories: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

/**
 * Two plain objects here; Minecraft registers many more tabs in a registry.
 */
public final class RecipeBookCategories {
    private RecipeBookCategories() {}

    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();
    public static final RecipeBookCategory FURNACE_MISC = new RecipeBookCategory();
}
