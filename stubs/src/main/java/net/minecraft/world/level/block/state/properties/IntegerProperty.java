// Stand-in for Minecraft's IntegerProperty: only what nexus_systems calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class IntegerProperty extends Property<Integer> {
    public final int min;
    public final int max;
    private final List<Integer> values;

    /**
     * Unlike Minecraft, which throws when min is below 0 or max is not above min, this stub takes
     * any bounds.
     */
    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        this.min = min;
        this.max = max;
        List<Integer> l = new ArrayList<>();
        for (int i = min; i <= max; i++) l.add(i);
        this.values = List.copyOf(l);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }

    @Override
    public Optional<Integer> getValue(String name) {
        try {
            int v = Integer.parseInt(name);
            return v >= min && v <= max ? Optional.of(v) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
