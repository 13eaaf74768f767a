// Stand-in for NeoForge's ModelData: only what nexus_systems calls (an immutable property map).
package net.neoforged.neoforge.model.data;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    public boolean has(ModelProperty<?> property) {
        return values.containsKey(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new HashMap<>();

        public <T> Builder with(ModelProperty<T> property, @Nullable T value) {
            if (value == null) values.remove(property);
            else values.put(property, value);
            return this;
        }

        public ModelData build() {
            return values.isEmpty() ? EMPTY : new ModelData(Map.copyOf(values));
        }
    }
}
