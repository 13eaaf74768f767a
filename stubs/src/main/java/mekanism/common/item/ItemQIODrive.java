// Stand-in for Mekanism's QIO drive item: its capacities.
package mekanism.common.item;

import mekanism.common.content.qio.IQIODriveItem;

import net.minecraft.world.item.Item;

public class ItemQIODrive extends Item implements IQIODriveItem {
    private final long countCapacity;
    private final int typeCapacity;

    public ItemQIODrive(Properties properties, long countCapacity, int typeCapacity) {
        super(properties.stacksTo(1));
        this.countCapacity = countCapacity;
        this.typeCapacity = typeCapacity;
    }

    @Override
    public long getCountCapacity() {
        return countCapacity;
    }

    @Override
    public int getTypeCapacity() {
        return typeCapacity;
    }
}
