// Stand-in for JEI's RecipeType: only what nexus_systems calls.
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;

/**
 * Equality is identity here; JEI's compares uid and recipe class.
 */
public class RecipeType<T> implements IRecipeType<T> {
    private final Identifier uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(Identifier uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    @Override
    public Identifier getUid() {
        return uid;
    }

    @Override
    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    @Override
    public String toString() {
        return "RecipeType[" + uid + "]";
    }
}
