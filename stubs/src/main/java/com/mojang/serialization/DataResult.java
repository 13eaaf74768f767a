// Stand-in for DataFixerUpper's DataResult: a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Unlike DFU's DataResult, a sealed interface with Success and Error records, this is one final
 * class and carries no Lifecycle.
 */
public final class DataResult<R> {
    private final R value;
    private final boolean ok;
    private final Supplier<String> message;

    private DataResult(R value, boolean ok, Supplier<String> message) {
        this.value = value;
        this.ok = ok;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, false, message);
    }

    public boolean isSuccess() {
        return ok;
    }

    public boolean isError() {
        return !ok;
    }

    public Optional<R> result() {
        return ok ? Optional.ofNullable(value) : Optional.empty();
    }

    public String message() {
        return ok ? "" : message.get();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (!ok) throw exception.apply(message.get());
        return value;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!ok) {
            onError.accept(message.get());
            return Optional.ofNullable(value);
        }
        return Optional.ofNullable(value);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (ok) return success(f.apply(value));
        return new DataResult<>(value == null ? null : f.apply(value), false, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (ok) return f.apply(value);
        if (value == null) return new DataResult<>(null, false, message);
        DataResult<T> next = f.apply(value);
        Supplier<String> msg = next.ok ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, false, msg);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        return ok ? this : new DataResult<>(value, false, () -> f.apply(message.get()));
    }

    @Override
    public String toString() {
        return ok ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }
}
