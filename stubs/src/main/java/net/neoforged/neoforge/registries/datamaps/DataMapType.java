// Stand-in for NeoForge's DataMapType: values attached to registry entries, read from data/<ns>/data_maps/<registry>/<name>.json.
package net.neoforged.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DataMapType<R, T> {
    private final Identifier id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;

    private DataMapType(Identifier id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <T, R> Builder<T, R> builder(Identifier id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
        return new Builder<>(id, registry, codec);
    }

    public Identifier id() {
        return id;
    }

    public ResourceKey<? extends Registry<R>> registryKey() {
        return registryKey;
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return "DataMapType[" + id + "]";
    }

    public static final class Builder<T, R> {
        private final Identifier id;
        private final ResourceKey<? extends Registry<R>> registry;
        private final Codec<T> codec;

        private Builder(Identifier id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
            this.id = id;
            this.registry = registry;
            this.codec = codec;
        }

        /** Client and server share the registries here, so nothing needs sending. */
        public Builder<T, R> synced(Codec<T> networkCodec, boolean mandatory) {
            // Both arguments are dropped and nothing is synced in this stub, unlike NeoForge,
            // which keeps the network codec and the mandatory flag to send the map to clients.
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registry, codec);
        }
    }
}
