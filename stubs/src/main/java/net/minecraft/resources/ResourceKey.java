// Stand-in for Minecraft's ResourceKey (a registry name plus an id): only what nexus_systems calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.network.codec.StreamCodec;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.identifier + " / " + id,
                k -> new ResourceKey<>(registry.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent("minecraft:root / " + id,
                k -> new ResourceKey<>(Identifier.withDefaultNamespace("root"), id));
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), ResourceKey::identifier);
    }

    public static <T> StreamCodec<ByteBuf, ResourceKey<T>> streamCodec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.STREAM_CODEC.map(id -> create(registry, id), ResourceKey::identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    public Identifier registry() {
        return registryName;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
