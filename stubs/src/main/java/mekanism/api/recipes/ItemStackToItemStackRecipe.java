// Stand-in for Mekanism's ItemStackToItemStackRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeType;

/** One item in, one item out (enriching, crushing...). */
public abstract class ItemStackToItemStackRecipe extends MekanismRecipe {
    protected ItemStackToItemStackRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract ItemStackIngredient getInput();

    public abstract List<ItemStackTemplate> getOutputDefinition();
}
