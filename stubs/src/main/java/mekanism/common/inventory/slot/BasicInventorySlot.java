// Stand-in for Mekanism's BasicInventorySlot: one machine slot whose changes take part in transactions.
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Holds one stack of items the slot accepts, up to a limit (and the item's stack size). */
public class BasicInventorySlot extends SnapshotJournal<ItemStack> implements IInventorySlot {
    private final Predicate<ItemResource> valid;
    private final int limit;
    private ItemStack stack = ItemStack.EMPTY;

    public BasicInventorySlot(Predicate<ItemResource> valid, int limit) {
        this.valid = valid;
        this.limit = limit;
    }

    @Override public boolean isEmpty() { return stack.isEmpty(); }

    @Override public ItemResource resource() { return ItemResource.of(stack); }

    @Override public long amountAsLong() { return stack.getCount(); }

    @Override
    public int capacityAsInt(ItemResource resource) {
        return resource.isEmpty() ? limit : Math.min(limit, resource.getMaxStackSize());
    }

    @Override
    public boolean isValid(ItemResource resource) {
        return valid.test(resource);
    }

    /** Whether this kind of slot takes items from the given side at all. */
    protected boolean accepts(AutomationType automationType) {
        return true;
    }

    @Override
    public int insert(ItemResource resource, int amount, Transaction transaction, AutomationType automationType) {
        if (amount <= 0 || resource.isEmpty() || !accepts(automationType) || !isValid(resource)
                || (!stack.isEmpty() && !resource.matches(stack))) {
            return 0;
        }
        int in = Math.min(amount, capacityAsInt(resource) - stack.getCount());
        if (in <= 0) return 0;
        // No contents listener is told of the change here, unlike Mekanism's slot, which calls its
        // listener on every change.
        updateSnapshots(transaction);
        stack = resource.toStack(stack.getCount() + in);
        return in;
    }

    /** Takes up to {@code amount} of what the slot holds (kept only if the transaction commits); how many. */
    public int extract(int amount, TransactionContext transaction) {
        int out = Math.min(amount, stack.getCount());
        if (out <= 0) return 0;
        updateSnapshots(transaction);
        stack = stack.copyWithCount(stack.getCount() - out);
        return out;
    }

    @Override
    protected ItemStack createSnapshot() {
        return stack.copy();
    }

    @Override
    protected void revertToSnapshot(ItemStack snapshot) {
        stack = snapshot;
    }
}
