// Stand-in for Minecraft's StateHolder (an owner with property values): only what nexus_systems calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    StateDefinition<?, ?> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        return (S) definition.withValue(this, property, value);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        String props = values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(","));
        return owner + (props.isEmpty() ? "" : "[" + props + "]");
    }
}
