// Stand-in for DataFixerUpper's Codec: only what nexus_systems and the other stand-ins call; works over any DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    /** A primitive codec: reads and writes the value whole. */
    private static <A> Codec<A> primitive(String name, PrimitiveRead<A> read, PrimitiveWrite<A> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.read(ops, input).map(v -> Pair.of(v, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(write.write(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    interface PrimitiveRead<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface PrimitiveWrite<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    Codec<Boolean> BOOL = primitive("Bool", new PrimitiveRead<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    });
    Codec<Integer> INT = primitive("Int", new PrimitiveRead<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    });
    Codec<Long> LONG = primitive("Long", new PrimitiveRead<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    });
    Codec<Float> FLOAT = primitive("Float", new PrimitiveRead<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    });
    Codec<String> STRING = primitive("String", new PrimitiveRead<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    });
    Codec<IntStream> INT_STREAM = primitive("IntStream", new PrimitiveRead<>() {
        public <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, IntStream value) { return ops.createIntList(value); }
    });

    /** The value as it is, carried with its ops; encoding converts it to the target ops. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = input.convert(ops).getValue();
            if (value.equals(ops.empty())) return DataResult.success(prefix);
            return DataResult.success(value);
        }
    };

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return list(element, 0, Integer.MAX_VALUE);
    }

    static <E> Codec<List<E>> list(Codec<E> element, int minSize, int maxSize) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> {
                        DataResult<E> r = element.parse(ops, t);
                        r.resultOrPartial(errors::add).ifPresent(out::add);
                    });
                    if (out.size() < minSize || out.size() > maxSize) {
                        return DataResult.error(() -> "List size " + out.size() + " outside [" + minSize + ":" + maxSize + "]");
                    }
                    Pair<List<E>, T> pair = Pair.of(List.copyOf(out), ops.empty());
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), pair);
                    return DataResult.success(pair);
                });
            }

            @Override
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < minSize || input.size() > maxSize) {
                    return DataResult.error(() -> "List size " + input.size() + " outside [" + minSize + ":" + maxSize + "]");
                }
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    // Encoding stops at the first element that fails and keeps no partial list.
                    // DataFixerUpper's list codec instead encodes every element, gathers all their
                    // errors and keeps the partial result.
                    if (r.isError()) return DataResult.error(r::message);
                    out.add(r.getOrThrow());
                }
                T list = ops.createList(out.stream());
                if (prefix == null || prefix.equals(ops.empty())) return DataResult.success(list);
                DataResult<T> acc = DataResult.success(prefix);
                for (T t : out) acc = acc.flatMap(p -> ops.mergeToList(p, t));
                return acc;
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    // The decoded map is a mutable LinkedHashMap in this stub, while
                    // DataFixerUpper's unboundedMap returns an immutable map.
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(p -> {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = elementCodec.parse(ops, p.getSecond());
                        if (k.isSuccess() && v.isSuccess()) out.put(k.getOrThrow(), v.getOrThrow());
                        else errors.add(k.isError() ? k.message() : v.message());
                    });
                    Pair<Map<K, V>, T> pair = Pair.of(out, ops.empty());
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), pair);
                    return DataResult.success(pair);
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = elementCodec.encodeStart(ops, e.getValue());
                    builder.withErrorsFrom(k).withErrorsFrom(v);
                    if (k.isSuccess() && v.isSuccess()) builder.add(k.getOrThrow(), v.getOrThrow());
                }
                return builder.build(prefix);
            }
        };
    }

    // ---- instance helpers -----------------------------------------------------------------

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> {
                    DataResult<? extends S> r = to.apply(p.getFirst());
                    return r.map(s -> Pair.<S, T>of(s, p.getSecond()));
                });
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> r = from.apply(input);
                return r.flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public String toString() {
                // Codecs made by xmap, comapFlatMap and flatXmap all print with "[mapped]" here.
                // DataFixerUpper prints "[xmapped]", "[comapFlatMapped]" and "[flatXmapped]"
                // respectively.
                return self + "[mapped]";
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return list(this, minSize, maxSize);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A codec choosing the codec of each value by the type stored under "type". */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        String typeKey = "type";
        Codec<A> self = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]");
                return self.parse(ops, typeValue).flatMap(a -> {
                    @SuppressWarnings("unchecked") MapCodec<E> c = (MapCodec<E>) codec.apply(a);
                    return c.decode(ops, input);
                });
            }

            @Override
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A a = type.apply(input);
                @SuppressWarnings("unchecked") MapCodec<E> c = (MapCodec<E>) codec.apply(a);
                prefix.add(typeKey, self.encodeStart(ops, a));
                return c.encode(input, ops, prefix);
            }
        }.codec();
    }
}
