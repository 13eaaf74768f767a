// Stand-in for JEI's IFocusFactory: only what nexus_systems calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocusFactory {
    default <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        ITypedIngredient<V> typed = ITypedIngredient.of(type, ingredient);
        return new IFocus<>() {
            @Override public ITypedIngredient<V> getTypedValue() { return typed; }
            @Override public RecipeIngredientRole getRole() { return role; }
        };
    }
}
