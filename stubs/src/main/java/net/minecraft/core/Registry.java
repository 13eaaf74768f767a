// Stand-in for Minecraft's Registry: only what nexus_systems calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    @Nullable
    Identifier getKey(T value);

    int getId(@Nullable T value);

    @Nullable
    T byId(int id);

    @Nullable
    T getValue(@Nullable Identifier id);

    @Nullable
    T getValue(@Nullable ResourceKey<T> key);

    default Optional<T> getOptional(@Nullable Identifier id) {
        return id == null ? Optional.empty() : get(id).map(Holder.Reference::value);
    }

    Optional<Holder.Reference<T>> get(Identifier id);

    boolean containsKey(Identifier id);

    default boolean containsKey(ResourceKey<T> key) {
        return containsKey(key.identifier());
    }

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<T> stream();

    int size();

    /** The registered holder of the value, or a direct one for a value not registered. */
    Holder<T> wrapAsHolder(T value);

    default Codec<T> byNameCodec() {
        // This stub does not check for an unregistered value on encoding, so getKey gives null.
        // Minecraft's codec returns an error result for a value that is not in the registry.
        return Identifier.CODEC.comapFlatMap(
                id -> {
                    T v = get(id).map(Holder.Reference::value).orElse(null);
                    return v != null ? com.mojang.serialization.DataResult.success(v)
                            : com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id);
                },
                this::getKey);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
