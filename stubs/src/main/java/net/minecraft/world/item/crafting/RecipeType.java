// Stand-in for Minecraft's RecipeType: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    /**
     * Typed by AbstractCookingRecipe here; the game uses BlastingRecipe and SmokingRecipe.
     */
    RecipeType<AbstractCookingRecipe> BLASTING = register("blasting");
    RecipeType<AbstractCookingRecipe> SMOKING = register("smoking");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, Identifier.withDefaultNamespace(name),
                simple(Identifier.withDefaultNamespace(name)));
    }

    static <T extends Recipe<?>> RecipeType<T> simple(Identifier id) {
        String name = id.toString();
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
