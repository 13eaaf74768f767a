package dev.nexus.machine;

import dev.nexus.registry.NexusRecipes;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The kind decides which recipe type a machine runs. Slot count drives both the inventory layout
 * and the menu, so it lives here once instead of being rediscovered by index.
 */
public enum MachineKind {
    /**
     * The slot count also caps how many inputs a recipe of this kind may list. The default time is
     * in ticks at speed 1.
     */
    REFINING("refining", 1, 160),
    PRESSING("pressing", 2, 200),
    INFUSING("infusing", 2, 200);

    public final String id;
    private final int inputSlots;
    private final int defaultTime;

    MachineKind(String id, int inputSlots, int defaultTime) {
        this.id = id;
        this.inputSlots = inputSlots;
        this.defaultTime = defaultTime;
    }

    public int inputSlots() { return inputSlots; }

    /** Used when a recipe codec entry omits its time. */
    public int defaultTime() { return defaultTime; }

    public RecipeType<MachineRecipe> recipeType() { return NexusRecipes.machineType(this); }

    public RecipeSerializer<MachineRecipe> serializer() { return NexusRecipes.machineSerializer(this); }
}
