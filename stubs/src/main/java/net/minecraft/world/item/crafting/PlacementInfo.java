// Stand-in for Minecraft's PlacementInfo: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.List;

/** The ingredients a recipe places into a grid, or none when it cannot be placed. */
public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

    private final List<Ingredient> ingredients;
    private final boolean impossible;

    private PlacementInfo(List<Ingredient> ingredients, boolean impossible) {
        this.ingredients = ingredients;
        this.impossible = impossible;
    }

    public static PlacementInfo create(Ingredient ingredient) {
        return create(List.of(ingredient));
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return ingredients.isEmpty() ? NOT_PLACEABLE : new PlacementInfo(List.copyOf(ingredients), false);
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    public boolean isImpossibleToPlace() {
        return impossible;
    }
}
