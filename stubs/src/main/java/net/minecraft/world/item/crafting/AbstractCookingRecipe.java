// Stand-in for Minecraft's AbstractCookingRecipe: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** One ingredient cooked into a result over a number of ticks. */
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStackTemplate result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(Ingredient input, ItemStackTemplate result, float experience, int cookingTime) {
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public Ingredient input() {
        return input;
    }

    public ItemStackTemplate result() {
        return result;
    }

    public float experience() {
        return experience;
    }

    public int cookingTime() {
        return cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return result.create();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(input);
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Always FURNACE_MISC; Minecraft picks the furnace tab from the recipe's cooking category.
        return RecipeBookCategories.FURNACE_MISC;
    }

    @Override
    public List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() {
        // Minecraft shows a furnace display with fuel and cooking time; here only the result.
        return List.of(new net.minecraft.world.item.crafting.display.RecipeDisplay(result));
    }
}
