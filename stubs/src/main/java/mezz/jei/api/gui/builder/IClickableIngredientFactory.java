// Stand-in for JEI's IClickableIngredientFactory: only what nexus_systems calls.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public interface IClickableIngredientFactory {
    default IBuilder<ItemStack> createBuilder(ItemStack stack) {
        return createBuilder(VanillaTypes.ITEM_STACK, stack);
    }

    default <T> IBuilder<T> createBuilder(IIngredientType<T> type, T ingredient) {
        ITypedIngredient<T> typed = ITypedIngredient.of(type, ingredient);
        return area -> Optional.of(new IClickableIngredient<>() {
            @Override public ITypedIngredient<T> getTypedIngredient() { return typed; }
            @Override public Rect2i getArea() { return area; }
        });
    }

    interface IBuilder<T> {
        Optional<IClickableIngredient<T>> buildWithArea(Rect2i area);
    }
}
