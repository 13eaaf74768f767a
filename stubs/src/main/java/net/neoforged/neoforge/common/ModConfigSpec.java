// Stand-in for NeoForge's ModConfigSpec: config values defined by a builder, read from and written to a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /**
     * Host side: reads the TOML file; a value missing, of the wrong type or out of range is corrected
     * (to the default, a number to its range), and the file is written again when anything was.
     */
    public void load(Path file) {
        this.file = file;
        CommentedConfig toml = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING);
        boolean corrected = false;
        for (ConfigValue<?> v : values) corrected |= v.read(toml.get(v.path));
        if (corrected) save();
    }

    /** Writes every value (with its comment) to the file read at load. */
    public void save() {
        CommentedConfig toml = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            toml.set(v.path, v.stored());
            if (v.comment != null) toml.setComment(v.path, v.comment);
        }
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(toml, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        /** The comment written above the next value defined. */
        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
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
            value.comment = comment;
            comment = null;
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
            return add(new ConfigValue<>(path(name), defaultValue) {
                @Override
                @SuppressWarnings("unchecked")
                List<? extends T> correct(Object raw) {
                    return raw instanceof List<?> list && list.stream().allMatch(validator)
                            ? new ArrayList<>((List<? extends T>) list) : defaultValue;
                }
            });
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
        String comment;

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

        public void set(T value) {
            this.value = value;
        }

        /** Takes the value read from the file, corrected; true when the file held another. */
        boolean read(Object raw) {
            value = correct(raw);
            return !stored().equals(raw);
        }

        /** A value of the default's type is kept; any other is replaced by the default. */
        @SuppressWarnings("unchecked")
        T correct(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : defaultValue;
        }

        /** The value as the file holds it. */
        Object stored() {
            return value;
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

        /** A whole number is clamped to the range. */
        @Override
        Integer correct(Object raw) {
            return raw instanceof Integer || raw instanceof Long
                    ? (int) Math.max(min, Math.min(max, ((Number) raw).longValue())) : getDefault();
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

        /** A number is clamped to the range. */
        @Override
        Double correct(Object raw) {
            return raw instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : getDefault();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue);
        }

        /** The file holds the constant's name; another name gives the default. */
        @Override
        E correct(Object raw) {
            for (E e : getDefault().getDeclaringClass().getEnumConstants()) if (e.name().equals(raw)) return e;
            return getDefault();
        }

        @Override
        Object stored() {
            return get().name();
        }
    }
}
