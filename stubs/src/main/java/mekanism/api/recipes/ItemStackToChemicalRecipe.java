// Stand-in for Mekanism's ItemStackToChemicalRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStackTemplate;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.crafting.RecipeType;

/** An item turns into a chemical (oxidizing, chemical conversion). */
public abstract class ItemStackToChemicalRecipe extends MekanismRecipe {
    protected ItemStackToChemicalRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract ItemStackIngredient getInput();

    public abstract List<ChemicalStackTemplate> getOutputDefinition();
}
