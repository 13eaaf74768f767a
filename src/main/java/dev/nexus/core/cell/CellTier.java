package dev.nexus.core.cell;

/** 4k / 16k / 64k / 256k — each tier four times the capacity of the last. */
public enum CellTier {

    /**
     * Each capacity is 4× the one before: 4096, 16384, 65536, 262144. The last value is the tier
     * color as 0xRRGGBB.
     */
    BASIC("4k", 4096L, 0x5FD35F),
    ADVANCED("16k", 16384L, 0x3FA9F5),
    ELITE("64k", 65536L, 0xB45FE8),
    ULTIMATE("256k", 262144L, 0xF5C542);

    /** Distinct item types per cell. */
    public static final int MAX_TYPES = 63;

    private final String suffix;
    private final long capacity;
    private final int color;

    CellTier(String suffix, long capacity, int color) {
        this.suffix = suffix;
        this.capacity = capacity;
        this.color = color;
    }

    public String suffix() {
        return suffix;
    }

    public long capacity() {
        return capacity;
    }

    public int color() {
        return color;
    }
}
