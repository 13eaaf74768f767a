// Stand-in for DataFixerUpper's RecordCodecBuilder: groups fields (each a MapCodec with a getter) into one record codec.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    /** The record codec from its fields and a constructor taking the decoded values in order. */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    // Decoding stops at the first field that fails and returns that field's
                    // message alone, with no partial record, whereas DataFixerUpper's record
                    // codecs decode every field and combine their errors.
                    if (r.isError()) return DataResult.error(r::message);
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(ctor.apply(values));
            }

            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                for (RecordCodecBuilder<O, ?> field : fields) encodeField(field, input, ops, prefix);
                return prefix;
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private static <O, F, T> void encodeField(RecordCodecBuilder<O, F> field, O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
        field.codec.encode(field.getter.apply(input), ops, prefix);
    }

    @SafeVarargs
    private static <O> List<RecordCodecBuilder<O, ?>> list(RecordCodecBuilder<O, ?>... fields) {
        return new ArrayList<>(List.of(fields));
    }

    /** The builder handed to the lambda of {@link #create}. */
    public static final class Instance<O> {
        /**
         * Groups here go up to six fields, whereas DataFixerUpper's Instance offers groups of up
         * to sixteen.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(list(f1));
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(list(f1, f2));
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                     RecordCodecBuilder<O, F3> f3) {
            return new P3<>(list(f1, f2, f3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                             RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(list(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                                     RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                                                                     RecordCodecBuilder<O, F5> f5) {
            return new P5<>(list(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new P6<>(list(f1, f2, f3, f4, f5, f6));
        }
    }

    @SuppressWarnings("unchecked")
    public record P1<O, F1>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> f) {
            return build(fields, v -> f.apply((F1) v[0]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P2<O, F1, F2>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> f) {
            return build(fields, v -> f.apply((F1) v[0], (F2) v[1]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P3<O, F1, F2, F3>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> f) {
            return build(fields, v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P4<O, F1, F2, F3, F4>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> f) {
            return build(fields, v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P5<O, F1, F2, F3, F4, F5>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> f) {
            return build(fields, v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P6<O, F1, F2, F3, F4, F5, F6>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> f) {
            return build(fields, v -> f.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }
}
