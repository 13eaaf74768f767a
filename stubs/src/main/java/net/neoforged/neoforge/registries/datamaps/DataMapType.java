// Stand-in for NeoForge's DataMapType: values attached to registry entries, read from data/<ns>/data_maps/<registry>/<name>.json.
package net.neoforged.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public final class DataMapType<R, T> {
    private final Identifier id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;
    @Nullable
    private final Codec<T> networkCodec;
    private final boolean mandatorySync;

    private DataMapType(Identifier id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec,
            @Nullable Codec<T> networkCodec, boolean mandatorySync) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
        this.networkCodec = networkCodec;
        this.mandatorySync = mandatorySync;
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

    @Nullable
    public Codec<T> networkCodec() {
        return networkCodec;
    }

    public boolean mandatorySync() {
        return mandatorySync;
    }

    @Override
    public String toString() {
        return "DataMapType[" + id + "]";
    }

    public static final class Builder<T, R> {
        private final Identifier id;
        private final ResourceKey<? extends Registry<R>> registry;
        private final Codec<T> codec;
        @Nullable
        private Codec<T> networkCodec;
        private boolean mandatorySync;

        private Builder(Identifier id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
            this.id = id;
            this.registry = registry;
            this.codec = codec;
        }

        public Builder<T, R> synced(Codec<T> networkCodec, boolean mandatory) {
            this.networkCodec = networkCodec;
            this.mandatorySync = mandatory;
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registry, codec, networkCodec, mandatorySync);
        }
    }
}
