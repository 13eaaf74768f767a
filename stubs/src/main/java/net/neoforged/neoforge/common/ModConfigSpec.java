// Stand-in for NeoForge's ModConfigSpec: config values defined by a builder, at their defaults until set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;
    private int saves;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : this.values) v.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Host side: the config file was read; every value not set keeps its default. */
    public void load() {
        loaded = true;
    }

    /** Host side: the config was unloaded (the world closed). */
    public void unload() {
        loaded = false;
    }

    /** Writes the values (kept by the host in memory; the count tells how often). */
    public void save() {
        saves++;
    }

    public int saveCount() {
        return saves;
    }

    public List<ConfigValue<?>> values() {
        return values;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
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

        private <T, V extends ConfigValue<T>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), comment, defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), comment, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), comment, defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = correct(value);
        }

        T correct(T value) {
            return value == null ? defaultValue : value;
        }

        public void save() {
            if (spec != null) spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Integer value) {
            return value == null || value < min || value > max ? getDefault() : value;
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(List<String> path, String comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Long correct(Long value) {
            return value == null || value < min || value > max ? getDefault() : value;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Double value) {
            return value == null || value < min || value > max ? getDefault() : value;
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, String comment, E defaultValue) {
            super(path, comment, defaultValue);
        }
    }
}
