// Stand-in for DataFixerUpper's Dynamic: a value together with the ops that read it.
package com.mojang.serialization;

/**
 * Unlike DFU's Dynamic, this offers no get, set or decode helpers, only conversion.
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() {
        return value;
    }

    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (outOps == ops) {
            @SuppressWarnings("unchecked") Dynamic<R> same = (Dynamic<R>) this;
            return same;
        }
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && d.ops == ops && d.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
