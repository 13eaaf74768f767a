// Stand-in for JEI's IJeiHelpers: only what nexus_systems calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();
}
