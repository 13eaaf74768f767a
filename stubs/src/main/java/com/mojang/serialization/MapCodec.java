// Stand-in for DataFixerUpper's MapCodec: a codec for some fields of a map-shaped value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This map codec as a codec of a whole map. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, ops.mapBuilder()).build(prefix);
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(a -> {
                    DataResult<? extends S> r = to.apply(a);
                    return r.map(s -> (S) s);
                });
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> r = from.apply(input);
                if (r.isError()) return prefix.withErrorsFrom(r);
                return self.encode(r.getOrThrow(), ops, prefix);
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return codec.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
            }
        };
    }
}
