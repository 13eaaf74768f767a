// Stand-in for Minecraft's CompoundTag: a string-keyed map of tags, with the getters nexus_systems calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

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

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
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

    public int getIntOr(String key, int fallback) {
        return number(key).map(Number::intValue).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return number(key).map(Number::longValue).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return number(key).map(n -> n.byteValue() != 0).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        Tag t = tags.get(key);
        return t == null ? fallback : t.asString().orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag l ? l : new ListTag();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty();
    }

    // ---- codecs --------------------------------------------------------------------------

    public <T> void store(String key, Codec<T> codec, T value) {
        put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        // A value the codec cannot parse gives empty here. Minecraft's read logs the error and
        // keeps the codec's partial result when there is one.
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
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
        // Prints entries in insertion order with unquoted keys. Minecraft's SNBT printer quotes
        // keys that need it, so text compared against real output can differ.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
