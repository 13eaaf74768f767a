// Stand-in for DataFixerUpper's DynamicOps: the operations a codec needs over one data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number i);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    /**
     * Here a duplicate key keeps its last value; DFU's getMap returns an error instead.
     */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(s -> {
            Map<T, T> map = new LinkedHashMap<>();
            s.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    /**
     * DFU leaves this abstract for each format; here the map is rebuilt with the key set,
     * replacing an equal key, and a null prefix or the ops' empty value starts a new map.
     */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        if (map == null || map.equals(empty())) return DataResult.success(createMap(Stream.of(Pair.of(key, value))));
        return getMapValues(map).map(s -> {
            Map<T, T> out = new LinkedHashMap<>();
            s.forEach(p -> out.put(p.getFirst(), p.getSecond()));
            out.put(key, value);
            return createMap(out);
        });
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) {
            result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * Abstract in DFU; here the list is rebuilt with the value appended, and a null prefix or the
     * ops' empty value starts a one-element list.
     */
    default DataResult<T> mergeToList(T list, T value) {
        if (list == null || list.equals(empty())) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).map(s -> {
            List<T> out = s.collect(Collectors.toList());
            out.add(value);
            return createList(out.stream());
        });
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getIntStream(input).map(ints -> {
            int[] values = ints.toArray();
            ByteBuffer buffer = ByteBuffer.allocate(values.length);
            for (int v : values) buffer.put((byte) v);
            return buffer.flip();
        });
    }

    default T createByteList(ByteBuffer input) {
        ByteBuffer b = input.duplicate();
        return createList(IntStream.range(0, b.remaining()).mapToObj(i -> createByte(b.get(b.position() + i))));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            int[] out = new int[list.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not an int list: " + input);
                out[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            long[] out = new long[list.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not a long list: " + input);
                out[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(LongStream.of(out));
        });
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    /**
     * Abstract in DFU; here input that is not a map comes back unchanged.
     */
    default T remove(T input, String key) {
        T k = createString(key);
        return getMapValues(input).map(s -> createMap(s.filter(p -> !p.getFirst().equals(k)))).result().orElse(input);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    default boolean compressMaps() {
        return false;
    }
}
