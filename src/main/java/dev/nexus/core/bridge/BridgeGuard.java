package dev.nexus.core.bridge;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Reentrancy guard for bridge callbacks: computing the native inventory ends up querying the very handler being wrapped. */
public final class BridgeGuard {
    /**
     * A per-thread one-element array, so the depth is bumped in place and nesting on one thread
     * never affects another.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private BridgeGuard() {}

    /** Inside a bridge callback — handlers reached from computing a native inventory must be skipped, or the two snapshots recurse into each other. */
    public static boolean active() { return DEPTH.get()[0] > 0; }

    public static <T> T run(Supplier<T> action) {
        int[] d = DEPTH.get();
        d[0]++;
        try {
            return action.get();
        } finally {
            // The decrement is in finally, so an exception in the action cannot leave the guard
            // stuck active.
            d[0]--;
        }
    }

    public static long runLong(LongSupplier action) {
        int[] d = DEPTH.get();
        d[0]++;
        try {
            return action.getAsLong();
        } finally {
            d[0]--;
        }
    }
}
