// Stand-in for Mekanism's ItemStackChemicalToItemStackRecipe: only what nexus_systems calls.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeType;

/** An item and a chemical make one item (infusing, purifying, injecting...). */
public abstract class ItemStackChemicalToItemStackRecipe extends MekanismRecipe {
    protected ItemStackChemicalToItemStackRecipe(RecipeType<?> type) {
        super(type);
    }

    public abstract ItemStackIngredient getItemInput();

    public abstract ChemicalStackIngredient getChemicalInput();

    public abstract List<ItemStackTemplate> getOutputDefinition();

    /** Whether the chemical is used up every tick rather than once per operation. */
    public abstract boolean perTickUsage();
}
