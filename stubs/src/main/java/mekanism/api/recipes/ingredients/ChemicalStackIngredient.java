// Stand-in for Mekanism's ChemicalStackIngredient: only what nexus_systems calls.
package mekanism.api.recipes.ingredients;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalStackTemplate;

import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/** A chemical input with an amount. */
public interface ChemicalStackIngredient {
    long amount();

    /** Whether the chemical (not the amount) is accepted. */
    boolean testType(ChemicalStackTemplate chemical);

    List<ChemicalStack> getRepresentations(SlotDisplayContext context);
}
