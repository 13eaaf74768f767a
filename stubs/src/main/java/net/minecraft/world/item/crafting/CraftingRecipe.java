// Stand-in for Minecraft's CraftingRecipe: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    @Override
    RecipeSerializer<? extends CraftingRecipe> getSerializer();

    @Override
    default RecipeBookCategory recipeBookCategory() {
        // Always CRAFTING_MISC; Minecraft picks the building, redstone, equipment or misc tab from
        // the recipe's book category.
        return RecipeBookCategories.CRAFTING_MISC;
    }

    /** What stays in each grid slot after crafting: the items' crafting remainders. */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < out.size(); i++) {
            ItemStack stack = input.getItem(i);
            ItemStackTemplate remainder = stack.isEmpty() ? null : stack.getItem().getCraftingRemainder(stack);
            if (remainder != null) out.set(i, remainder.create());
        }
        return out;
    }

    record CraftingBookInfo(CraftingBookCategory category, String group) {
    }
}
