// Stand-in for Minecraft's CompoundTag: a string-keyed map of tags, with the getters nexus_systems calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public Optional<CompoundTag> asCompound() {
        return Optional.of(this);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                tags.put(e.getKey(), value.copy());
            }
        }
        return this;
    }

    // ---- put -----------------------------------------------------------------------------

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    // ---- get -----------------------------------------------------------------------------

    private Optional<Number> number(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asNumber();
    }

    public Optional<Byte> getByte(String key) {
        return number(key).map(Number::byteValue);
    }

    public byte getByteOr(String key, byte fallback) {
        return getByte(key).orElse(fallback);
    }

    public Optional<Short> getShort(String key) {
        return number(key).map(Number::shortValue);
    }

    public short getShortOr(String key, short fallback) {
        return getShort(key).orElse(fallback);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(n -> n.byteValue() != 0);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asString();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty();
    }

    // ---- codecs --------------------------------------------------------------------------

    public <T> void store(String key, Codec<T> codec, T value) {
        store(key, codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    public <T> void store(MapCodec<T> codec, T value) {
        store(codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(MapCodec<T> codec, DynamicOps<Tag> ops, T value) {
        merge((CompoundTag) codec.codec().encodeStart(ops, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return read(key, codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : codec.parse(ops, t).result();
    }

    public <T> Optional<T> read(MapCodec<T> codec) {
        return read(codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(MapCodec<T> codec, DynamicOps<Tag> ops) {
        return codec.codec().parse(ops, this).result();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
