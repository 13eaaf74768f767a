package dev.nexus.core.storage;

/**
 * Unified abstraction over every item source/sink a network can reach.
 */
public interface IStorage {

    /**
     * Insert up to {@code amount} of {@code key} into this storage.
     *
     * @param simulate if true, report how much *would* be accepted without mutating state
     * @return the amount accepted (may be less than {@code amount})
     */
    long insert(ItemKey key, long amount, boolean simulate);

    /**
     * Pull up to {@code amount} of {@code key} out of this storage.
     *
     * @param simulate if true, report how much *would* be extracted without mutating state
     * @return the amount extracted (may be less than {@code amount})
     */
    long extract(ItemKey key, long amount, boolean simulate);

    /** Adds everything this storage currently holds into {@code out}, non-destructively. */
    void collect(KeyCounter out);

    /**
     * Ordering weight within {@link NetworkStorage}: storages are sorted by descending
     * priority, so higher priority is tried first for insertion and last for extraction.
     * Defaults to {@code 0}.
     */
    default int priority() {
        // Equal priorities keep discovery order, because the sort in NetworkStorage is stable.
        return 0;
    }

    /**
     * Whether this storage is a bridge rather than the network's own content.
     * {@link NetworkStorage#computeNativeInventory()} and the native-only insert/extract
     * paths skip bridges.
     */
    default boolean isBridge() {
        return false;
    }

    /**
     * Identity of the underlying container covered by this storage.
     * {@link NetworkStorage} keeps only the first discovered adapter per distinct identity,
     * so several adapters over the same container are never tried twice.
     */
    Object identity();

    /**
     * Whether this storage should receive {@code key} before storages that merely hold it
     * during network insertion. Defaults to {@code false}.
     */
    default boolean prefers(ItemKey key) {
        // A storage that keeps false here leads insertion only for keys it already holds.
        return false;
    }

    /**
     * Whether this storage currently holds {@code key}. The default simulates
     * extracting a single item.
     */
    default boolean contains(ItemKey key) {
        // This reflects extractability, not holdings. A storage that refuses extraction reports
        // false even while holding the item.
        return extract(key, 1, true) > 0;
    }
}
