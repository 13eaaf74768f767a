// Stand-in for JEI's RecipeTypes: only what nexus_systems uses.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    private RecipeTypes() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            new RecipeType(Identifier.withDefaultNamespace("crafting"), RecipeHolder.class);
}
