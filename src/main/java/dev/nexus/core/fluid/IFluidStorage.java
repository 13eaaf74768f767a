package dev.nexus.core.fluid;

/**
 * Storage unit that the fluid network can insert into / extract from, in mB.
 */
public interface IFluidStorage {

    /**
     * Try to insert up to {@code amount} of {@code key}. Returns the amount actually inserted.
     *
     * @param simulate if true, do not modify the storage, only report the amount that would be inserted.
     */
    long insert(FluidKey key, long amount, boolean simulate);

    /**
     * Try to extract up to {@code amount} of {@code key}. Returns the amount actually extracted.
     */
    long extract(FluidKey key, long amount, boolean simulate);

    /** Adds the current contents of this storage to {@code out}. */
    void collect(FluidCounter out);

    /** Higher numbers are filled first and drained last. Default: 0. */
    default int priority() { return 0; }

    /** Stable id used to dedupe the same storage seen by multiple nodes. */
    Object identity();

    /** True if the storage currently holds this fluid (default: simulate extract ≥ 1). */
    default boolean contains(FluidKey key) {
        // The default costs one simulated extract. The network's insert calls it on every storage,
        // so storages with an expensive or side-effecting extract should override it.
        return extract(key, 1L, true) > 0L;
    }

    /**
     * True if this storage is a bridge. Bridges are skipped by the native-only
     * operations of {@link NetworkFluidStorage}.
     */
    default boolean isBridge() { return false; }
}
