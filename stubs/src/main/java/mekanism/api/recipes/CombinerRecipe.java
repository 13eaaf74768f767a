// Stand-in for Mekanism's CombinerRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeType;

/** A main item and an extra item make one item. */
public abstract class CombinerRecipe extends MekanismRecipe {
    protected CombinerRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract ItemStackIngredient getMainInput();

    public abstract ItemStackIngredient getExtraInput();

    public abstract List<ItemStackTemplate> getOutputDefinition();
}
