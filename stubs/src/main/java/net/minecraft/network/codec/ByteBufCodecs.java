// Stand-in for Minecraft's ByteBufCodecs: the stream codecs nexus_systems and the other stand-ins use, over a real netty ByteBuf.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarInt::writeLong, VarInt::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Identifier> IDENTIFIER = STRING_UTF8.map(Identifier::parse, Identifier::toString);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, v) -> {
        VarInt.write(buf, v.length);
        buf.writeBytes(v);
    }, buf -> {
        int n = VarInt.read(buf);
        if (n < 0 || n > buf.readableBytes()) throw new IllegalStateException("Byte array too long: " + n);
        byte[] out = new byte[n];
        buf.readBytes(out);
        return out;
    });
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buf, v) -> NbtIo.writeAnyTag(v, buf), NbtIo::readAnyTag);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) return c;
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = optional(COMPOUND_TAG);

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

    static int readCount(ByteBuf buf, int maxSize) {
        int n = VarInt.read(buf);
        if (n < 0 || n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
        return n;
    }

    static void writeCount(ByteBuf buf, int count, int maxSize) {
        if (count > maxSize) throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        VarInt.write(buf, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buf) {
                int n = readCount(buf, maxSize);
                C out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                return out;
            }

            @Override
            public void encode(B buf, C value) {
                writeCount(buf, value.size(), maxSize);
                for (V v : value) codec.encode(buf, v);
            }
        };
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> ByteBufCodecs.<B, V, List<V>>collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buf) {
                int n = readCount(buf, maxSize);
                M out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) {
                    K k = keyCodec.decode(buf);
                    out.put(k, valueCodec.decode(buf));
                }
                return out;
            }

            @Override
            public void encode(B buf, M value) {
                writeCount(buf, value.size(), maxSize);
                value.forEach((k, v) -> {
                    keyCodec.encode(buf, k);
                    valueCodec.encode(buf, v);
                });
            }
        };
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, java.util.function.ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> VarInt.write(buf, toId.applyAsInt(v)), buf -> byId.apply(VarInt.read(buf)));
    }

    /** A value through its codec, as an NBT tag on the wire. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return fromCodec(codec, () -> NbtOps.INSTANCE);
    }

    private static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, Supplier<DynamicOps<Tag>> ops) {
        return StreamCodec.of(
                (buf, v) -> NbtIo.writeAnyTag(codec.encodeStart(ops.get(), v).getOrThrow(
                        e -> new IllegalStateException("Failed to encode: " + e + " " + v)), buf),
                buf -> {
                    Tag tag = NbtIo.readAnyTag(buf);
                    return codec.parse(ops.get(), tag).getOrThrow(e -> new IllegalStateException("Failed to decode: " + e + " " + tag));
                });
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec);
    }

    /** Like fromCodec, with the buffer's registries in the ops. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                Tag tag = NbtIo.readAnyTag(buf);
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

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistriesTrusted(Codec<T> codec) {
        return fromCodecWithRegistries(codec);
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

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public Holder<T> decode(RegistryFriendlyByteBuf buf) {
                int id = VarInt.read(buf);
                Registry<T> registry = buf.registryAccess().lookupOrThrow(registryKey);
                return registry.wrapAsHolder(registry.byId(id));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Holder<T> value) {
                VarInt.write(buf, buf.registryAccess().lookupOrThrow(registryKey).getId(value.value()));
            }
        };
    }
}
