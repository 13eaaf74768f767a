// Stand-in for JEI's IRecipeCatalystRegistration: only what nexus_systems calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack catalyst, IRecipeType<?>... recipeTypes);
}
