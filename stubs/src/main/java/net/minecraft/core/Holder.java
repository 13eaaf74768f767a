// Stand-in for Minecraft's Holder (a registry entry or a direct value): only what nexus_systems calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public interface Holder<T> {
    T value();

    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return false;
    }

    default boolean is(Holder<T> other) {
        return other.value() == value();
    }

    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    /** NeoForge: the key of a registered entry, or null for a direct holder. */
    @Nullable
    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    /** NeoForge: the data map value attached to this entry, or null. */
    @Nullable
    default <A> A getData(DataMapType<T, A> type) {
        return null;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A registered entry: its key, its value, the tags it is in and its registry's data maps. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public <A> A getData(DataMapType<T, A> type) {
            return owner instanceof MappedRegistry<T> mapped ? mapped.getData(type, key) : null;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
