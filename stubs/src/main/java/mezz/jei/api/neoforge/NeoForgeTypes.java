// Stand-in for JEI's NeoForgeTypes: only what nexus_systems uses.
package mezz.jei.api.neoforge;

import mezz.jei.api.ingredients.IIngredientType;

import net.neoforged.neoforge.fluids.FluidStack;

public final class NeoForgeTypes {
    private NeoForgeTypes() {}

    /**
     * JEI declares this as IIngredientTypeWithSubtypes<Fluid, FluidStack>, not a plain type.
     */
    public static final IIngredientType<FluidStack> FLUID_STACK = IIngredientType.of(FluidStack.class);
}
