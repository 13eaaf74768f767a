// Stand-in for Mekanism's ElectrolysisRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.FluidStackIngredient;

import net.minecraft.world.item.crafting.RecipeType;

/** A fluid split into two chemicals (the electrolytic separator). */
public abstract class ElectrolysisRecipe extends MekanismRecipe {
    protected ElectrolysisRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract FluidStackIngredient getInput();

    public abstract List<ElectrolysisRecipeOutput> getOutputDefinition();

    public record ElectrolysisRecipeOutput(ChemicalStack left, ChemicalStack right) {
    }
}
