/*
 * Presents one chemical cell's ChemicalCellData as a network chemical storage, with a capacity
 * supplied by the caller. Unlike CellStorage it has no filter and no nested-cell check. insert
 * limits only distinct chemicals and free space, and both operations change the data and run
 * onChange only when not simulating and the amount is positive.
 */
package dev.nexus.core.cell;

import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.chemical.IChemicalStorage;

import java.util.UUID;

/** A chemical cell's contents as a network chemical storage: fills up to its tier capacity,
 *  limited to {@link ChemicalCellItem#MAX_TYPES} distinct chemicals. */
public final class ChemicalCellStorage implements IChemicalStorage {

    private final UUID id;
    private final CellSavedData.ChemicalCellData data;
    private final long capacity;
    private final int priority;
    private final Runnable onChange;

    public ChemicalCellStorage(UUID id, CellSavedData.ChemicalCellData data, long capacity,
                               int priority, Runnable onChange) {
        this.id = id;
        this.data = data;
        this.capacity = capacity;
        this.priority = priority;
        this.onChange = onChange;
    }

    @Override
    public long insert(ChemicalKey key, long amount, boolean simulate) {
        // A chemical already stored can still top up when all 18 type slots are in use; only a new
        // chemical is refused.
        if (data.chemicals().get(key) == 0 && data.chemicals().size() >= ChemicalCellItem.MAX_TYPES) return 0;
        long free = capacity - data.total();
        // Example: with a capacity of 64,000 and 63,500 stored, a 1,000 request accepts 500; a
        // full cell or a negative amount gives 0.
        long accepted = Math.max(0L, Math.min(free, amount));
        if (!simulate && accepted > 0) {
            data.change(key, accepted);
            onChange.run();
        }
        return accepted;
    }

    @Override
    public long extract(ChemicalKey key, long amount, boolean simulate) {
        long taken = Math.min(data.chemicals().get(key), amount);
        if (!simulate && taken > 0) {
            data.change(key, -taken);
            onChange.run();
        }
        // A negative request leaves the data unchanged and reports 0.
        return Math.max(0L, taken);
    }

    @Override
    public void collect(ChemicalCounter out) {
        out.addAll(data.chemicals());
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public Object identity() {
        return id;
    }

    @Override
    public boolean contains(ChemicalKey key) {
        return data.chemicals().get(key) > 0;
    }
}
