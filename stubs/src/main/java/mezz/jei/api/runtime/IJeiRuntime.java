// Stand-in for JEI's IJeiRuntime: only what nexus_systems calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IIngredientFilter getIngredientFilter();

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();
}
