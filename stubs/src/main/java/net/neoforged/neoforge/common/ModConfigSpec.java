// Stand-in for NeoForge's ModConfigSpec: config values defined by a builder, at their defaults until set (kept in memory).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Host side: the config was read; every value not set keeps its default. */
    public void load() {
        loaded = true;
    }

    /** The values live in memory for the whole run, so there is nothing more to write. */
    public void save() {
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();

        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String path(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private T value;
        ModConfigSpec spec;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /** Throws until the config is loaded, as NeoForge does. */
        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** A value out of range (or null) falls back to the default. */
        public void set(T value) {
            this.value = value == null || !valid(value) ? defaultValue : value;
        }

        boolean valid(T value) {
            return true;
        }

        public void save() {
            if (spec != null) spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Integer value) {
            return value >= min && value <= max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Double value) {
            return value >= min && value <= max;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue);
        }
    }
}
