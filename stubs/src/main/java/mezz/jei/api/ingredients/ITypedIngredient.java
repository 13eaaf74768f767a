// Stand-in for JEI's ITypedIngredient: only what nexus_systems calls.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    default <V> Optional<V> getIngredient(IIngredientType<V> type) {
        Object ingredient = getIngredient();
        return type.getIngredientClass().isInstance(ingredient)
                ? Optional.of(type.getIngredientClass().cast(ingredient)) : Optional.empty();
    }

    default Optional<ItemStack> getItemStack() {
        return getIngredient() instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }

    static <T> ITypedIngredient<T> of(IIngredientType<T> type, T ingredient) {
        return new ITypedIngredient<>() {
            @Override public IIngredientType<T> getType() { return type; }
            @Override public T getIngredient() { return ingredient; }
        };
    }
}
