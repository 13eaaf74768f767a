// Stand-in for JEI's IFocus: only what nexus_systems needs.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
