// Stand-in for AE2's basic storage cell item (item and fluid cells): its capacity and type limit.
package appeng.items.storage;

import net.minecraft.world.item.Item;

/** A storage cell: holds up to {@code capacity} units (items, or mB of fluid) of up to {@code maxTypes} kinds. */
public class BasicStorageCellItem extends Item {
    private final long capacity;
    private final int maxTypes;
    private final boolean fluids;

    public BasicStorageCellItem(Properties properties, long capacity, int maxTypes, boolean fluids) {
        super(properties.stacksTo(1));
        this.capacity = capacity;
        this.maxTypes = maxTypes;
        this.fluids = fluids;
    }

    public long getCapacity() {
        return capacity;
    }

    public int getMaxTypes() {
        return maxTypes;
    }

    /** Whether the cell stores fluids rather than items. */
    public boolean storesFluids() {
        return fluids;
    }
}
