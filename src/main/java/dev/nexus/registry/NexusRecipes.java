/*
 * Builds a recipe serializer and a recipe type for every MachineKind constant, both registered
 * under the kind's id, plus a serializer for the data-free facade recipe, and hands out the
 * machine entries by kind. The registers and maps must sit above the static block, since static
 * initializers run in textual order.
 */
package dev.nexus.registry;

import com.mojang.serialization.MapCodec;

import dev.nexus.NexusMod;
import dev.nexus.machine.MachineKind;
import dev.nexus.machine.MachineRecipe;
import dev.nexus.part.FacadeRecipe;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Recipe serializers and recipe types: one of each per machine kind, under the kind's id (so a
 * refiner recipe file has the type "nexus_systems:refining"), and the facade recipe's serializer.
 */
public final class NexusRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> REGISTER =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "nexus_systems");
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "nexus_systems");

    private static final Map<MachineKind, DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MachineRecipe>>> SERIALIZERS =
            new EnumMap<>(MachineKind.class);
    private static final Map<MachineKind, DeferredHolder<RecipeType<?>, RecipeType<MachineRecipe>>> MACHINE_TYPES =
            new EnumMap<>(MachineKind.class);

    static {
        // Covering MachineKind.values() gives every kind an entry, so the lookups below never get
        // null from the maps.
        for (MachineKind kind : MachineKind.values()) {
            SERIALIZERS.put(kind, REGISTER.register(kind.id, () -> MachineRecipe.serializer(kind)));
            MACHINE_TYPES.put(kind, TYPES.register(kind.id, () -> RecipeType.simple(NexusMod.id(kind.id))));
        }
    }

    /** The facade recipe holds no data, so its file and its packet carry only the type. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<FacadeRecipe>> FACADE =
            REGISTER.register("facade", () -> {
                // One instance serves every load: the unit codecs read nothing and always yield
                // this same recipe, and write nothing for it.
                FacadeRecipe recipe = new FacadeRecipe();
                return new RecipeSerializer<>(MapCodec.unit(recipe), StreamCodec.unit(recipe));
            });

    /** The recipe type a machine of this kind runs; resolves only after registration. */
    public static RecipeType<MachineRecipe> machineType(MachineKind kind) {
        // The map entry exists from class load, but get() on the holder fails until the registry
        // has been filled.
        return MACHINE_TYPES.get(kind).get();
    }

    public static RecipeSerializer<MachineRecipe> machineSerializer(MachineKind kind) {
        return SERIALIZERS.get(kind).get();
    }

    /**
     * Private so no instances are created outside this class.
     */
    private NexusRecipes() {
    }
}
