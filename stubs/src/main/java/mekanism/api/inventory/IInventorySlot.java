// Stand-in for Mekanism's IInventorySlot: only what nexus_systems calls.
package mekanism.api.inventory;

import mekanism.api.AutomationType;

import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** One item slot of a Mekanism machine. */
public interface IInventorySlot {
    boolean isEmpty();

    ItemResource resource();

    long amountAsLong();

    int capacityAsInt(ItemResource resource);

    boolean isValid(ItemResource resource);

    /** How many were inserted (kept only if the transaction commits). */
    int insert(ItemResource resource, int amount, Transaction transaction, AutomationType automationType);
}
