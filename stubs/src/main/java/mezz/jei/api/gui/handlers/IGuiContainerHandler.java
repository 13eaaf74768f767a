// Stand-in for JEI's IGuiContainerHandler: only what nexus_systems overrides.
package mezz.jei.api.gui.handlers;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.renderer.Rect2i;

public interface IGuiContainerHandler<T> {
    /** Areas (absolute screen coordinates) JEI's overlay keeps clear of. */
    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }

    default Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
            IClickableIngredientFactory factory, T containerScreen, double mouseX, double mouseY) {
        return Optional.empty();
    }
}
