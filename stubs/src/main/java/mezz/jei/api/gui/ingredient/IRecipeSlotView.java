// Stand-in for JEI's IRecipeSlotView: only what nexus_systems calls.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    /** Every ingredient the slot cycles through. */
    Stream<ITypedIngredient<?>> getAllIngredients();

    /** The ingredient shown right now. */
    Optional<ITypedIngredient<?>> getDisplayedIngredient();

    default Stream<ItemStack> getItemStacks() {
        return getAllIngredients().flatMap(i -> i.getItemStack().stream());
    }

    default Optional<ItemStack> getDisplayedItemStack() {
        return getDisplayedIngredient().flatMap(ITypedIngredient::getItemStack);
    }
}
