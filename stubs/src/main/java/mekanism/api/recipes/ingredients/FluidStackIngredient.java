// Stand-in for Mekanism's FluidStackIngredient: only what nexus_systems calls.
package mekanism.api.recipes.ingredients;

import java.util.List;

import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.neoforged.neoforge.fluids.FluidStack;

/** A fluid input with an amount. */
public interface FluidStackIngredient {
    List<FluidStack> getRepresentations(SlotDisplayContext context);
}
