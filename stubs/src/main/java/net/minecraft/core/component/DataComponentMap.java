// Stand-in for Minecraft's DataComponentMap: a set of component values, one per type.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>>, DataComponentGetter {
    DataComponentMap EMPTY = new Simple(Map.of());
    Codec<DataComponentMap> CODEC = DataComponentPatch.CODEC.xmap(
            patch -> {
                Builder b = builder();
                // Entries that the patch marks as removed (a "!id" key) are dropped here, so
                // decoding a map accepts such keys, unlike Minecraft's component map codec, which
                // fails on them.
                patch.entrySet().forEach(e -> e.getValue().ifPresent(v -> b.setUnchecked(e.getKey(), v)));
                return b.build();
            },
            map -> {
                DataComponentPatch.Builder b = DataComponentPatch.builder();
                for (TypedDataComponent<?> c : map) b.setUnchecked(c.type(), c.value());
                return b.build();
            });

    static Builder builder() {
        return new Builder();
    }

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    default Stream<TypedDataComponent<?>> stream() {
        return keySet().stream().map(this::typed);
    }

    @SuppressWarnings("unchecked")
    private <T> TypedDataComponent<T> typed(DataComponentType<T> type) {
        return new TypedDataComponent<>(type, get(type));
    }

    @Override
    default Iterator<TypedDataComponent<?>> iterator() {
        return stream().iterator();
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        Builder setUnchecked(DataComponentType<?> type, Object value) {
            values.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap map) {
            for (TypedDataComponent<?> c : map) values.put(c.type(), c.value());
            return this;
        }

        public DataComponentMap build() {
            return values.isEmpty() ? EMPTY : new Simple(new LinkedHashMap<>(values));
        }
    }

    record Simple(Map<DataComponentType<?>, Object> values) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return Collections.unmodifiableSet(values.keySet());
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
