// Stand-in for Minecraft's StateDefinition (every state of an owner): only what nexus_systems calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final List<Property<?>> properties;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added in, while Minecraft sorts them by name, so the
        // order of states, and which one any() gives, can differ.
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.create(owner, c);
            s.definition = this;
            byValues.put(c, s);
            all.add(s);
        }
        this.states = List.copyOf(all);
    }

    S withValue(StateHolder<?, ?> from, Property<?> property, Comparable<?> value) {
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(from.getValues());
        m.put(property, value);
        return byValues.get(m);
    }

    public S any() {
        return states.get(0);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    /** Makes one state from its owner and its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicates are rejected here, while Minecraft also rejects names outside
                // its allowed pattern and properties with fewer than two values.
                if (properties.containsKey(p.getName())) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + p.getName());
                }
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            // The defaultState argument is ignored in this stub, while Minecraft uses it when it
            // builds the codec for the states.
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
