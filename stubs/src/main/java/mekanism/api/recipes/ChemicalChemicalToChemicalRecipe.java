// Stand-in for Mekanism's ChemicalChemicalToChemicalRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStackTemplate;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.world.item.crafting.RecipeType;

/** Two chemicals make a third (chemical infusing). */
public abstract class ChemicalChemicalToChemicalRecipe extends MekanismRecipe {
    protected ChemicalChemicalToChemicalRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract ChemicalStackIngredient getLeftInput();

    public abstract ChemicalStackIngredient getRightInput();

    public abstract List<ChemicalStackTemplate> getOutputDefinition();
}
