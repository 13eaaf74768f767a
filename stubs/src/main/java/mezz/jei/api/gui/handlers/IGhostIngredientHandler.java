// Stand-in for JEI's IGhostIngredientHandler: only what nexus_systems overrides.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;

public interface IGhostIngredientHandler<T> {
    /** The drop targets for an ingredient dragged over the screen. */
    <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart);

    /** Called when a drag ends. */
    void onComplete();

    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }
}
