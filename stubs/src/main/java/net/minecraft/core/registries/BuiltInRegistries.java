// Stand-in for Minecraft's BuiltInRegistries: every registry of the host, found by key in REGISTRY.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = getOrCreate(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = getOrCreate(Registries.MENU);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = getOrCreate(Registries.RECIPE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = getOrCreate(Registries.RECIPE_SERIALIZER);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = getOrCreate(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = getOrCreate(Registries.CREATIVE_MODE_TAB);
    public static final Registry<SoundEvent> SOUND_EVENT = getOrCreate(Registries.SOUND_EVENT);
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = getOrCreate(Registries.TEST_FUNCTION);
    public static final Registry<MapCodec<? extends TestEnvironmentDefinition<?>>> TEST_ENVIRONMENT_DEFINITION_TYPE =
            getOrCreate(Registries.TEST_ENVIRONMENT_DEFINITION_TYPE);

    private BuiltInRegistries() {
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultId) {
        DefaultedRegistry<T> registry = new DefaultedRegistry<>(Identifier.withDefaultNamespace(defaultId), key);
        REGISTRY.register(ResourceKey.create(REGISTRY.key(), key.identifier()), registry);
        return registry;
    }

    /** The registry for a key; a registry the host has no field for (test functions, enchantments...) is made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        // Minecraft's BuiltInRegistries fixes its registries at class load and has no such lookup;
        // here a key not yet in REGISTRY gets a new empty registry, so a mistyped key yields a
        // fresh one instead of failing.
        Registry<?> existing = REGISTRY.getValue(key.identifier());
        if (existing != null) return (MappedRegistry<T>) existing;
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register(ResourceKey.create(REGISTRY.key(), key.identifier()), registry);
        return registry;
    }
}
