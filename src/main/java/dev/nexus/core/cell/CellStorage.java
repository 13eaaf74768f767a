/*
 * Presents one item cell's CellData as a network storage, bounded by its tier's capacity, the
 * shared type cap and a filter. insert checks in order for a nested filled cell, the filter, a
 * free type slot and free space. Both insert and extract change the data and run onChange only
 * when not simulating and the amount is positive.
 */
package dev.nexus.core.cell;

import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.UUID;

/**
 * A basic cell as a network storage: inserts top the cell's counter up to the
 * tier's capacity; extracts drain it.
 */
public final class CellStorage implements IStorage {

    private final UUID id;
    private final CellSavedData.CellData data;
    private final CellTier tier;
    private final int priority;
    private final Runnable onChange;
    /**
     * The shorter constructor passes CellFilter.OPEN, which accepts every key.
     */
    private final CellFilter filter;

    public CellStorage(UUID id, CellSavedData.CellData data, CellTier tier, int priority, Runnable onChange) {
        this(id, data, tier, priority, onChange, CellFilter.OPEN);
    }

    public CellStorage(UUID id, CellSavedData.CellData data, CellTier tier, int priority,
                       Runnable onChange, CellFilter filter) {
        this.id = id;
        this.data = data;
        this.tier = tier;
        this.priority = priority;
        this.onChange = onChange;
        this.filter = filter;
    }

    @Override
    public boolean prefers(ItemKey key) {
        return filter.prefers(key);
    }

    @Override
    public long insert(ItemKey key, long amount, boolean simulate) {
        if (StorageCellItem.isNonEmptyCell(key)) return 0; // a filled cell is never stored in a cell
        if (!filter.accepts(key)) return 0;
        // A key already stored can always top up; a new key needs a free type slot, and unknown
        // entries take slots too.
        if (data.items().get(key) == 0 && data.types() >= CellTier.MAX_TYPES) return 0;
        long free = tier.capacity() - data.total(); // unknowns create no room
        // Example: a BASIC cell holding 4000 of 4096 accepts 96 of a 200 insert; a negative free
        // space or amount gives 0.
        long accepted = Math.max(0L, Math.min(free, amount));
        if (!simulate && accepted > 0) {
            data.change(key, accepted);
            onChange.run();
        }
        return accepted;
    }

    @Override
    public long extract(ItemKey key, long amount, boolean simulate) {
        long taken = Math.min(data.items().get(key), amount);
        if (!simulate && taken > 0) {
            data.change(key, -taken);
            onChange.run();
        }
        // For a negative request, taken is negative and nothing changes; the result is reported as
        // 0.
        return Math.max(0L, taken);
    }

    @Override
    public void collect(KeyCounter out) {
        out.addAll(data.items());
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public Object identity() {
        // Returns the cell's UUID rather than this wrapper, so two wrappers over the same cell
        // report equal identities.
        return id;
    }

    @Override
    public boolean contains(ItemKey key) {
        return data.items().get(key) > 0;
    }
}
