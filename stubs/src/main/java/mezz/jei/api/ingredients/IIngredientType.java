// Stand-in for JEI's IIngredientType: only what nexus_systems needs.
package mezz.jei.api.ingredients;

/** A kind of ingredient (items, fluids...), identified by its class. */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();

    static <T> IIngredientType<T> of(Class<? extends T> type) {
        return () -> type;
    }
}
