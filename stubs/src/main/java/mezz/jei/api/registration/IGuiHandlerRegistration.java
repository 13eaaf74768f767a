// Stand-in for JEI's IGuiHandlerRegistration: only what nexus_systems calls.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;

public interface IGuiHandlerRegistration {
    /** A handler for every screen of the given class or its subclasses. */
    <T> void addGenericGuiContainerHandler(Class<?> guiClass, IGuiContainerHandler<T> handler);

    <T> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler);
}
