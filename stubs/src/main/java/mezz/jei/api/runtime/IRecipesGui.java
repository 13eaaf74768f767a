// Stand-in for JEI's IRecipesGui: only what nexus_systems calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);
}
