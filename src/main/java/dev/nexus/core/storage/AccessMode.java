package dev.nexus.core.storage;

/**
 * Direction gate on a {@link FilteredStorage}: whether items may flow in, out, or both.
 * The ordinal is the id read back by {@link #byId(int)}, so don't reorder entries.
 */
public enum AccessMode {
    BOTH,
    INSERT_ONLY,
    EXTRACT_ONLY;

    public boolean canInsert() {
        return this != EXTRACT_ONLY;
    }

    public boolean canExtract() {
        return this != INSERT_ONLY;
    }

    /** The next mode in the {@code BOTH → INSERT_ONLY → EXTRACT_ONLY} cycle. */
    public AccessMode next() {
        // Wraps around, so EXTRACT_ONLY steps back to BOTH.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Reverse of {@link #ordinal()}; out-of-range ids default to {@link #BOTH}. */
    public static AccessMode byId(int id) {
        // Negative or too-large ids, such as 3 or -1, fall back to BOTH.
        return (id >= 0 && id < values().length) ? values()[id] : BOTH;
    }
}
