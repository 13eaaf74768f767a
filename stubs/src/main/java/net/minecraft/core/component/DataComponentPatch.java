// Stand-in for Minecraft's DataComponentPatch: components set or removed over an item's defaults, with its codecs.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A map of "id" to value, and "!id" to {} for a removed component. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(stream -> {
                Builder b = builder();
                List<String> errors = new ArrayList<>();
                stream.forEach(p -> {
                    String key = ops.getStringValue(p.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) {
                        errors.add("Unknown component: " + key);
                    } else if (removed) {
                        b.remove(type);
                    } else if (type.codec() == null) {
                        errors.add("Component is not persistent: " + key);
                    } else {
                        DataResult<?> v = type.codec().parse(ops, p.getSecond());
                        if (v.isSuccess()) b.setUnchecked(type, v.getOrThrow());
                        else errors.add(key + ": " + v.message());
                    }
                });
                Pair<DataComponentPatch, T> pair = Pair.of(b.build(), ops.empty());
                return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(() -> String.join("; ", errors), pair);
            });
        }

        @Override
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            RecordBuilder<T> builder = ops.mapBuilder();
            input.values.forEach((type, value) -> {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || type.isTransient()) return;
                if (value.isEmpty()) {
                    builder.add("!" + id, ops.emptyMap());
                } else {
                    DataResult<T> v = encodeValue(type, value.get(), ops);
                    builder.withErrorsFrom(v);
                    if (v.isSuccess()) builder.add(id.toString(), v.getOrThrow());
                }
            });
            return builder.build(prefix);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            Builder b = builder();
            for (int i = 0; i < n; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
                if (type == null) throw new IllegalStateException("Unknown component id in packet");
                if (buf.readBoolean()) b.setUnchecked(type, type.streamCodec().decode(buf));
                else b.remove(type);
            }
            return b.build();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
            // One count is written, then each entry as its type's registry id, a present flag and
            // the value if present. Minecraft writes the added and removed counts first, then the
            // added entries, then the removed ids, so the bytes differ from Minecraft's packets.
            buf.writeVarInt(patch.values.size());
            patch.values.forEach((type, value) -> {
                buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
                buf.writeBoolean(value.isPresent());
                value.ifPresent(v -> encodeValue(buf, type, v));
            });
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> values;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void encodeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Present: the value set; empty: removed from the defaults; null: not in the patch. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) values.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(values.entrySet());
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            values.put(type, Optional.of(value));
            return this;
        }

        Builder setUnchecked(DataComponentType<?> type, Object value) {
            values.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            values.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return values.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(values));
        }
    }
}
