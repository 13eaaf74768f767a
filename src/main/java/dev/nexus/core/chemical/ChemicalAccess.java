package dev.nexus.core.chemical;

/**
 * Mod-free handle to a Mekanism chemical tank. Obtain instances only through {@link ChemicalBridge},
 * which is guarded by the Mek-present check - never load Mekanism types directly.
 */
public interface ChemicalAccess {

    /**
     * Returns the amount actually moved, and with simulate set the tank is left unchanged.
     */
    long insert(ChemicalKey key, long amount, boolean simulate);

    long extract(ChemicalKey key, long amount, boolean simulate);

    /** Accumulates every stored kind into the counter. */
    void collect(ChemicalCounter out);
}
