// Stand-in for JEI's RecipeIngredientRole: only what nexus_systems uses.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
