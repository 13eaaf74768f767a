/*
 * Wraps a ChemicalAccess as an IChemicalStorage: insert, extract and collect forward unchanged,
 * while priority and identity are fixed when the wrapper is built.
 */
package dev.nexus.core.chemical;

/**
 * Adapts a {@link ChemicalAccess} into an {@link IChemicalStorage} with a fixed priority and identity.
 */
public final class ExternalChemicalStorage implements IChemicalStorage {

    private final ChemicalAccess access;
    private final int priority;
    /** Stable caching key. */
    private final Object identity;

    /**
     * NetworkChemicalStorage keeps only the first storage per identity, so two wrappers given
     * equal identities are counted once.
     */
    public ExternalChemicalStorage(ChemicalAccess access, int priority, Object identity) {
        this.access = access;
        this.priority = priority;
        this.identity = identity;
    }

    @Override
    public long insert(ChemicalKey key, long amount, boolean simulate) {
        return access.insert(key, amount, simulate);
    }

    @Override
    public long extract(ChemicalKey key, long amount, boolean simulate) {
        return access.extract(key, amount, simulate);
    }

    @Override
    public void collect(ChemicalCounter out) {
        access.collect(out);
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public Object identity() {
        return identity;
    }
}
