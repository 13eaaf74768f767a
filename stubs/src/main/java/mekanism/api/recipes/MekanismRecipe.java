// Stand-in for Mekanism's MekanismRecipe: the common base of the recipe types nexus_systems reads.
package mekanism.api.recipes;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * A Mekanism machine recipe, of the machine's recipe type. Machines read their inputs from their
 * own slots and tanks, so the vanilla input matching is not used for them; they are not placed in
 * the recipe book nor sent to clients here.
 */
public abstract class MekanismRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;

    protected MekanismRecipe(RecipeType<?> type) {
        this.type = type;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Always false here, whereas Mekanism's recipes test the input they are given.
        return false;
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<? extends Recipe<SingleRecipeInput>> getSerializer() {
        // Throws here, where Mekanism's recipes return their registered serializer.
        throw new UnsupportedOperationException("Mekanism recipes are not serialized here");
    }

    @SuppressWarnings("unchecked")
    @Override
    public RecipeType<? extends Recipe<SingleRecipeInput>> getType() {
        return (RecipeType<? extends Recipe<SingleRecipeInput>>) type;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return null;
    }
}
