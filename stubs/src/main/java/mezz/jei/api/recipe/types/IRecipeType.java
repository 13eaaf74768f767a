// Stand-in for JEI's IRecipeType: only what nexus_systems needs.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

public interface IRecipeType<T> {
    Identifier getUid();

    Class<? extends T> getRecipeClass();
}
