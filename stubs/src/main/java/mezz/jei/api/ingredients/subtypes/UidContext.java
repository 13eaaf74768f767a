// Stand-in for JEI's UidContext: only what nexus_systems needs.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
