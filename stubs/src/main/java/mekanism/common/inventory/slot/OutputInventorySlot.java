// Stand-in for Mekanism's OutputInventorySlot: a slot only the machine itself fills.
package mekanism.common.inventory.slot;

import mekanism.api.AutomationType;

public class OutputInventorySlot extends BasicInventorySlot {
    public OutputInventorySlot(int limit) {
        super(r -> true, limit);
    }

    @Override
    protected boolean accepts(AutomationType automationType) {
        return automationType == AutomationType.INTERNAL;
    }
}
