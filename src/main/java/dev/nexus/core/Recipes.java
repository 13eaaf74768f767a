package dev.nexus.core;

import dev.nexus.machine.MachineRecipe;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;

/**
 * Recipe lookup over the registered recipe types, reduced to the queries a
 * machine actually uses. Lookup reads the level's {@link RecipeManager} on
 * the server and the client replica on the client — the one seam.
 */
public final class Recipes {
    private Recipes() {}

    /**
     * Volatile, so a map replaced by received is seen by lookups on other threads. It stays EMPTY
     * until the first received call.
     */
    private static volatile RecipeMap client = RecipeMap.EMPTY;

    /** Replaces the client's recipe replica. */
    public static void received(RecipeMap map) { client = map; }

    public static RecipeMap map(Level level) {
        // Any level whose recipe access is not a RecipeManager reads the client replica.
        return level.recipeAccess() instanceof RecipeManager manager ? manager.recipeMap() : client;
    }

    /** All live recipes of a type. */
    public static <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(
            Level level, RecipeType<T> type) {
        return map(level).byType(type);
    }

    /** The recipe matching an input: manager lookup on the server, replica scan on the client. */
    public static <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> find(
            Level level, RecipeType<T> type, I input) {
        if (level.recipeAccess() instanceof RecipeManager manager) {
            return manager.getRecipeFor(type, input, level);
        }
        // The client takes the first match in the replica's order. It finds nothing before the
        // replica has been received.
        return client.getRecipesFor(type, input, level).findFirst();
    }

    /** A recipe's result stack — machine recipes answer directly, others resolve their first display. */
    public static ItemStack result(Recipe<?> recipe, Level level) {
        // Machine recipes skip the display path entirely.
        if (recipe instanceof MachineRecipe machine) return machine.result();
        List<RecipeDisplay> displays = recipe.display();
        if (displays.isEmpty()) return ItemStack.EMPTY;
        // Only the first display counts, so a recipe with several displays reports the first one's
        // result.
        return displays.get(0).result().resolveForFirstStack(SlotDisplayContext.fromLevel(level));
    }

    /** An ingredient's concrete stacks, one per matching item. */
    public static List<ItemStack> stacks(Ingredient ingredient) {
        // Each stack has count 1.
        return ingredient.items().map(ItemStack::new).toList();
    }

    /** A recipe's ingredients as slot placements, or none if it cannot be placed. */
    public static List<Ingredient> ingredients(Recipe<?> recipe) {
        PlacementInfo placement = recipe.placementInfo();
        // An impossible placement gives an empty list, the same as a recipe with no ingredients.
        return placement.isImpossibleToPlace() ? List.of() : placement.ingredients();
    }

    /** A recipe holder by its id. */
    public static Optional<RecipeHolder<?>> byId(Level level, Identifier id) {
        // An unknown id gives an empty Optional rather than null.
        return Optional.ofNullable(map(level).byKey(ResourceKey.create(
                Registries.RECIPE, id)));
    }
}
