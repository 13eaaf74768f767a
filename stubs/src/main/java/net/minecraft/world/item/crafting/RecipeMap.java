// Stand-in for Minecraft's RecipeMap: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Recipes by type (in load order) and by id. */
public final class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(Map.of(), Map.of());

    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType;
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey;

    private RecipeMap(Map<RecipeType<?>, List<RecipeHolder<?>>> byType, Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey) {
        this.byType = byType;
        this.byKey = byKey;
    }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            byType.computeIfAbsent(holder.value().getType(), t -> new ArrayList<>()).add(holder);
            // A repeated id replaces the earlier holder in this map while both stay in the type
            // list; the game's immutable map builder throws on a repeated id instead.
            byKey.put(holder.id(), holder);
        }
        return new RecipeMap(byType, byKey);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return (Collection<RecipeHolder<T>>) (Collection<?>) byType.getOrDefault(type, List.of());
    }

    @Nullable
    public RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) {
        return byKey.get(key);
    }

    public Collection<RecipeHolder<?>> values() {
        return byKey.values();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        return input.isEmpty() ? Stream.empty() : byType(type).stream().filter(h -> h.value().matches(input, level));
    }
}
