package dev.nexus.core.chemical;

/**
 * A source/sink for chemicals. Bridge storages are skipped by the network's native-only
 * operations - see {@link #isBridge()}.
 */
public interface IChemicalStorage {

    long insert(ChemicalKey key, long amount, boolean simulate);

    long extract(ChemicalKey key, long amount, boolean simulate);

    /** Adds this storage's contents into the counter (chemical id + amount, no NBT). */
    void collect(ChemicalCounter out);

    /** Lower = filled last when inserting / drained first when extracting. */
    default int priority() {
        return 0;
    }

    /** Identity used to avoid counting the same storage twice. */
    Object identity();

    /** Existence check by a simulated one-unit extraction. */
    default boolean contains(ChemicalKey key) {
        // A storage that refuses extraction reports false even when it holds the kind.
        return extract(key, 1L, true) > 0L;
    }

    /** Bridge storages are excluded from native-only inserts, extracts and inventory. */
    default boolean isBridge() {
        return false;
    }
}
