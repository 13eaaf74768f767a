// Stand-in for Minecraft's ByteBufCodecs: the stream codecs nexus_systems and the other stand-ins use, over a real netty ByteBuf.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarInt::writeLong, VarInt::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Identifier> IDENTIFIER = STRING_UTF8.map(Identifier::parse, Identifier::toString);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, v) -> Utf8String.write(buf, v, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(B buf) {
                return buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty();
            }

            @Override
            public void encode(B buf, Optional<V> value) {
                buf.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buf, v));
            }
        };
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A list of at most {@code maxSize} values, its size first; a longer list fails both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buf) {
                int n = VarInt.read(buf);
                // A negative count, or one above maxSize, throws IllegalStateException in this
                // stub, unlike Minecraft, which throws netty's DecoderException for an oversized
                // count.
                if (n < 0 || n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
                List<V> out = new ArrayList<>(Math.min(n, 65536));
                for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                return out;
            }

            @Override
            public void encode(B buf, List<V> value) {
                // A list longer than maxSize throws IllegalStateException here, unlike Minecraft,
                // which throws netty's EncoderException.
                if (value.size() > maxSize) throw new IllegalStateException(value.size() + " elements exceeded max size of: " + maxSize);
                VarInt.write(buf, value.size());
                for (V v : value) codec.encode(buf, v);
            }
        };
    }

    /** A value through its codec (with the buffer's registries), as an NBT tag on the wire. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                Tag tag = NbtIo.readAnyTag(buf);
                // A parse failure throws IllegalStateException here, unlike Minecraft, which
                // throws netty's DecoderException; an encode failure below likewise gives
                // IllegalStateException where Minecraft uses EncoderException.
                return codec.parse(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
                        .getOrThrow(e -> new IllegalStateException("Failed to decode: " + e + " " + tag));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T value) {
                NbtIo.writeAnyTag(codec.encodeStart(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), value)
                        .getOrThrow(e -> new IllegalStateException("Failed to encode: " + e + " " + value)), buf);
            }
        };
    }

    /** A registry entry by its numeric id in the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                int id = VarInt.read(buf);
                T value = buf.registryAccess().lookupOrThrow(registryKey).byId(id);
                if (value == null) throw new IllegalStateException("Unknown registry id " + id + " in " + registryKey);
                return value;
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T value) {
                VarInt.write(buf, buf.registryAccess().lookupOrThrow(registryKey).getId(value));
            }
        };
    }
}
