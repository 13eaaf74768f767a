// Stand-in for DataFixerUpper's RecordBuilder: collects the fields of a map while encoding.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private DataResult<?> errors = DataResult.success(null);

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() {
        return ops;
    }

    public RecordBuilder<T> add(T key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.result().ifPresent(v -> add(key, v));
        return withErrorsFrom(value);
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        if (result.isError()) {
            DataResult<?> previous = errors;
            errors = previous.isError()
                    ? DataResult.error(() -> previous.message() + "; " + result.message())
                    : DataResult.error(result::message);
        }
        return this;
    }

    /**
     * Unlike DataFixerUpper's builders, build does not reset the collected fields or errors
     * afterwards, so building twice repeats them.
     */
    public DataResult<T> build(T prefix) {
        DataResult<T> merged = prefix == null || prefix.equals(ops.empty())
                ? DataResult.success(ops.createMap(fields)) : ops.mergeToMap(prefix, fields);
        if (errors.isError()) {
            DataResult<?> e = errors;
            return DataResult.error(e::message, merged.result().orElse(null));
        }
        return merged;
    }
}
