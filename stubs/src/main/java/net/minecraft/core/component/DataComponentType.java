// Stand-in for Minecraft's DataComponentType: a kind of item data with its save codec and network codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

public final class DataComponentType<T> {
    @Nullable
    private final Codec<T> codec;
    @Nullable
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    @Nullable
    public Codec<T> codec() {
        return codec;
    }

    public Codec<T> codecOrThrow() {
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        if (streamCodec == null) throw new IllegalStateException(this + " is not synchronized to clients");
        return streamCodec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id != null ? id.toString() : "DataComponentType[unregistered]";
    }

    public static class Builder<T> {
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /** Encoding is not cached here; every save or sync encodes afresh. */
        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() {
            // Keeps whatever codecs were set, so a type built without networkSynchronized throws
            // later from streamCodec(). Minecraft's builder instead derives a network codec from
            // the persistent codec, and fails at build when neither codec is given.
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
