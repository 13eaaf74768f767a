// Stand-in for Mekanism's SawmillRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeType;

/** One item in, a main output (and a chance output nexus_systems ignores). */
public abstract class SawmillRecipe extends MekanismRecipe {
    protected SawmillRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract ItemStackIngredient getInput();

    public abstract List<ItemStackTemplate> getMainOutputDefinition();
}
