/*
 * Presents one fluid cell's FluidCellData as a network fluid storage, with a capacity supplied by
 * the caller. There is no filter; insert enforces the type cap and free space only. Both
 * operations change the data and run onChange only when not simulating and the amount is positive.
 */
package dev.nexus.core.cell;

import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.IFluidStorage;

import java.util.UUID;

/** A fluid cell's contents as a network fluid storage: fills up to its tier capacity,
 *  limited to {@link FluidCellItem#MAX_TYPES} distinct fluids. */
public final class FluidCellStorage implements IFluidStorage {

    private final UUID id;
    private final CellSavedData.FluidCellData data;
    private final long capacity;
    private final int priority;
    private final Runnable onChange;

    public FluidCellStorage(UUID id, CellSavedData.FluidCellData data, long capacity,
                            int priority, Runnable onChange) {
        this.id = id;
        this.data = data;
        this.capacity = capacity;
        this.priority = priority;
        this.onChange = onChange;
    }

    @Override
    public long insert(FluidKey key, long amount, boolean simulate) {
        // A new fluid is refused once 18 are stored, but a stored fluid can always top up.
        if (data.fluids().get(key) == 0 && data.fluids().size() >= FluidCellItem.MAX_TYPES) return 0;
        long free = capacity - data.total();
        // Example: a 256,000 cell holding 255,000 accepts 1,000 of a 5,000 request.
        long accepted = Math.max(0L, Math.min(free, amount));
        if (!simulate && accepted > 0) {
            data.change(key, accepted);
            onChange.run();
        }
        return accepted;
    }

    @Override
    public long extract(FluidKey key, long amount, boolean simulate) {
        long taken = Math.min(data.fluids().get(key), amount);
        if (!simulate && taken > 0) {
            data.change(key, -taken);
            onChange.run();
        }
        // A negative request leaves the data unchanged and reports 0.
        return Math.max(0L, taken);
    }

    @Override
    public void collect(FluidCounter out) {
        out.addAll(data.fluids());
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
    public boolean contains(FluidKey key) {
        return data.fluids().get(key) > 0;
    }
}
