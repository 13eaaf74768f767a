// Stand-in for Mekanism's EnergyInventorySlot: the slot a battery or fuel item charges the machine from.
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.item.ItemResource;

public class EnergyInventorySlot extends BasicInventorySlot {
    public EnergyInventorySlot(Predicate<ItemResource> chargesFrom) {
        super(chargesFrom, 1);
    }
}
