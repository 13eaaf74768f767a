/*
 * Matches a crafting grid holding exactly one blank facade plus one block accepted by
 * FacadeItem.isFacadeSource, in any slots, and turns that block into one facade item; matches and
 * assemble both rely on the same grid scan in source.
 */
package dev.nexus.part;

import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusRecipes;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The facade recipe: one blank facade and one block that can be a facade, anywhere in the grid,
 * give one facade of that block.
 */
public final class FacadeRecipe implements CraftingRecipe {

    public FacadeRecipe() {
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return source(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack source = source(input);
        // assemble scans the grid again instead of reusing the match, and returns EMPTY if the
        // grid no longer fits.
        return source == null ? ItemStack.EMPTY : FacadeItem.of(((BlockItem) source.getItem()).getBlock(), 1);
    }

    /** The facade source when the grid holds exactly one blank facade and one source, else null. */
    @Nullable
    private static ItemStack source(CraftingInput input) {
        ItemStack source = null;
        int blanks = 0;
        // Worked cases: a blank plus one source gives that source; two blanks plus a source count
        // 2 blanks and fail at the end; a source alone has 0 blanks and fails.
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.is(NexusItems.BLANK_FACADE.get())) {
                blanks++;
            } else if (source == null && FacadeItem.isFacadeSource(stack)) {
                source = stack;
            } else {
                // Anything else, or a second block, spoils the recipe.
                return null;
            }
        }
        return blanks == 1 ? source : null;
    }

    @Override public boolean isSpecial() { return true; }

    @Override public boolean showNotification() { return false; }

    @Override public String group() { return ""; }

    /**
     * Not placeable, so the recipe book has no ingredient layout to fill the grid from.
     */
    @Override public PlacementInfo placementInfo() { return PlacementInfo.NOT_PLACEABLE; }

    @Override public RecipeBookCategory recipeBookCategory() { return RecipeBookCategories.CRAFTING_MISC; }

    @Override public RecipeSerializer<FacadeRecipe> getSerializer() { return NexusRecipes.FACADE.get(); }
}
