/*
 * Sends items into a Mekanism tile entity through its own IInventorySlot list rather than a
 * side-based capability. Energy and output slots are recognised by substrings of the slot class's
 * simple name. Every insert runs inside a transaction that is committed only when not simulating.
 * landsInEnergySlot probes the energy slots with a simulated insert. workingSlots wraps the
 * remaining slots as an insert-only IItemHandler.
 */
package dev.nexus.integration.mekanism;

import dev.nexus.core.transfer.Caps;

import java.util.List;

import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Routes items into a Mekanism machine through its own inventory slots,
 * telling energy and output slots apart by their class names.
 */
public final class MekanismSlots {

    private MekanismSlots() {
    }

    private static boolean isEnergySlot(IInventorySlot slot) {
        // The classification rests only on the class simple name, so any slot class whose name
        // contains Energy, including an anonymous class with an empty simple name, is sorted
        // purely by this string test.
        return slot.getClass().getSimpleName().contains("Energy");
    }

    private static boolean isOutputSlot(IInventorySlot slot) {
        return slot.getClass().getSimpleName().contains("Output");
    }

    private static int insert(IInventorySlot slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return 0;
        }
        // In simulate mode the transaction closes without a commit, so the slot's change is rolled
        // back and only the moved count is reported.
        try (Transaction tx = Caps.transaction()) {
            // The insert is marked as external automation, so the slot applies the rules it has
            // for outside access.
            int moved = slot.insert(ItemResource.of(stack), stack.getCount(), tx, AutomationType.EXTERNAL);
            if (!simulate) {
                tx.commit();
            }
            return moved;
        }
    }

    /** Whether {@code stack} would go into one of the machine's energy slots. */
    public static boolean landsInEnergySlot(BlockEntity be, @Nullable Direction side, ItemStack stack) {
        if (!(be instanceof TileEntityMekanism inv)) {
            return false;
        }
        for (IInventorySlot slot : inv.getInventorySlots()) {
            // A stack counts as landing in an energy slot only if a simulated insert would move at
            // least one item; nothing is changed.
            if (isEnergySlot(slot) && insert(slot, stack, true) > 0) {
                return true;
            }
        }
        return false;
    }

    /** A view of the machine's working slots — everything but energy and output. */
    @Nullable
    public static IItemHandler workingSlots(BlockEntity be) {
        if (!(be instanceof TileEntityMekanism inv)) {
            return null;
        }
        // The filtered list is built once, so handler slot indices refer to positions in this
        // list, not to the tile's own slot numbers.
        List<IInventorySlot> slots = inv.getInventorySlots().stream()
                .filter(s -> !isEnergySlot(s) && !isOutputSlot(s))
                .toList();
        if (slots.isEmpty()) {
            return null;
        }
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return slots.size();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                IInventorySlot s = slots.get(slot);
                // Slot amounts are held as longs and clamped to Integer.MAX_VALUE when converted
                // to an ItemStack.
                return s.isEmpty() ? ItemStack.EMPTY
                        : s.resource().toStack((int) Math.min(Integer.MAX_VALUE, s.amountAsLong()));
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Returns the remainder, following the IItemHandler convention. Offering 64 when
                // 40 fit returns a copy of 24, and an empty stack returns an empty copy.
                return stack.copyWithCount(stack.getCount() - MekanismSlots.insert(slots.get(slot), stack, simulate));
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Extraction always returns EMPTY, so this view can only take items in.
                return ItemStack.EMPTY;
            }

            @Override
            public int getSlotLimit(int slot) {
                // Capacity is asked for with ItemResource.EMPTY, so the limit is the slot's
                // general capacity rather than one specific to an item.
                return slots.get(slot).capacityAsInt(ItemResource.EMPTY);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return slots.get(slot).isValid(ItemResource.of(stack));
            }
        };
    }
}
