package dev.nexus.item;

import dev.nexus.block.EnergyCellBlock;
import dev.nexus.registry.NexusComponents;

import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An item-form {@link EnergyHandler} for an energy cell. Reads/writes the stored charge through an
 * {@link ItemAccess}, exchanging the stack within the given transaction. The charge lives in the
 * {@link NexusComponents#ENERGY} component; {@link EnergyCellBlock.Tier#capacity} / {@code transfer}
 * gate how much it can hold / move per call. Only a single cell (amount 1) is handled.
 */
public final class EnergyCellItemStorage implements EnergyHandler {

    private final ItemAccess access;
    private final EnergyCellBlock.Tier tier;

    public EnergyCellItemStorage(ItemAccess access, EnergyCellBlock.Tier tier) {
        this.access = access;
        this.tier = tier;
    }

    private long stored() {
        // A cell without the energy component reads as 0 stored.
        return access.getResource().getComponents()
                .getOrDefault(NexusComponents.ENERGY.get(), 0L);
    }

    /** Exchanges the access's resource for one with {@code energy} (absent when zero); false if the swap failed. */
    private boolean set(long energy, TransactionContext tx) {
        ItemResource now = access.getResource();
        // Zero or below removes the component instead of storing 0, so an empty cell carries no
        // energy component.
        ItemResource next = energy <= 0
                ? now.without(NexusComponents.ENERGY.get())
                : now.with(NexusComponents.ENERGY.get(), energy);
        return access.exchange(next, 1, tx) == 1; // change the one cell in place
    }

    @Override
    public long getAmountAsLong() {
        // Anything but exactly one cell reports 0 stored.
        return access.getAmount() == 1 ? stored() : 0;
    }

    @Override
    public long getCapacityAsLong() {
        return tier.capacity;
    }

    @Override
    public int insert(int amount, TransactionContext tx) {
        if (access.getAmount() != 1 || amount <= 0) return 0;
        long stored = stored();
        // The amount is capped by the request, the tier's transfer and the remaining room. With
        // amount 1000, transfer 200, capacity 1000 and 900 stored, 100 goes in. The result never
        // exceeds amount, so the int cast holds.
        int n = (int) Math.min(Math.min(amount, tier.transfer), tier.capacity - stored);
        // Returns 0 if nothing fits or the exchange fails. The new charge is committed only with
        // tx.
        return n > 0 && set(stored + n, tx) ? n : 0;
    }

    @Override
    public int extract(int amount, TransactionContext tx) {
        if (access.getAmount() != 1 || amount <= 0) return 0;
        long stored = stored();
        // With 50 stored, amount 100 and transfer 200, 50 comes out, and set(0) then drops the
        // component.
        int n = (int) Math.min(Math.min(amount, tier.transfer), stored);
        return n > 0 && set(stored - n, tx) ? n : 0;
    }
}
