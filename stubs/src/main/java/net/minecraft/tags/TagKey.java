// Stand-in for Minecraft's TagKey: only what nexus_systems calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        TagKey<T> key = new TagKey<>(registry, location);
        return (TagKey<T>) VALUES.computeIfAbsent(key, k -> k);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
