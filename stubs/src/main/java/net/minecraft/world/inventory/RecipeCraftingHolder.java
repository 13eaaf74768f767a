// Stand-in for Minecraft's RecipeCraftingHolder: only what nexus_systems calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/** A container that remembers the recipe it last crafted (the furnace, the crafting result). */
public interface RecipeCraftingHolder {
    void setRecipeUsed(@Nullable RecipeHolder<?> recipe);

    @Nullable
    RecipeHolder<?> getRecipeUsed();
}
