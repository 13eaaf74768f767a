// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((ByteTag) input).value());
            case Tag.TAG_INT -> outOps.createInt(((IntTag) input).value());
            case Tag.TAG_LONG -> outOps.createLong(((LongTag) input).value());
            case Tag.TAG_FLOAT -> outOps.createFloat(((FloatTag) input).value());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((DoubleTag) input).value());
            case Tag.TAG_STRING -> outOps.createString(((StringTag) input).value());
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number i) {
        return DoubleTag.valueOf(i.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue())));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag c = new CompoundTag();
        map.forEach(p -> c.put(((StringTag) p.getFirst()).value(), p.getSecond()));
        return c;
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(k.value(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        // Only an empty value or a ListTag can take a new element here; Minecraft's NbtOps can
        // also append to int and long array tags.
        if (list instanceof EndTag) {
            ListTag out = new ListTag();
            out.add(value);
            return DataResult.success(out);
        }
        if (!(list instanceof ListTag l)) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        ListTag out = l.copy();
        out.add(value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()));
        return DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
