package dev.nexus.core.storage;

import java.util.HashSet;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Adapts a NeoForge {@link IItemHandler} as an {@link IStorage}.
 *
 * <p>{@link IItemHandler} has no change event, so without help {@link #contains(ItemKey)}
 * walks every slot on every query. The optional {@code clock} keys a per-instance
 * presence snapshot: a query only rescans the container when the clock has changed
 * since the last scan; inserts through this storage add to the snapshot and real
 * extracts drop it, so only changes made from outside wait for the next clock value
 * to be seen. The no-clock constructor keeps the uncached behavior.
 */
public final class ExternalItemStorage implements IStorage {
    private final IItemHandler handler;
    private final int priority;
    private final Object identity;
    // Presence snapshot for contains(), keyed on the clock value it was taken at.
    @Nullable private final LongSupplier clock;
    private final Set<ItemKey> present = new HashSet<>();
    /**
     * Long.MIN_VALUE marks the snapshot as invalid, so a clock reading of exactly that value would
     * be taken as current.
     */
    private long presentAt = Long.MIN_VALUE;

    /**
     * Uncached: every query re-walks the container. {@code identity} dedups the same
     * container across several adapters.
     */
    public ExternalItemStorage(IItemHandler handler, int priority, Object identity) {
        this(handler, priority, identity, null);
    }

    /**
     * Cached against {@code clock}. The snapshot starts out invalid, so the first query
     * always scans the container.
     */
    public ExternalItemStorage(IItemHandler handler, int priority, Object identity, @Nullable LongSupplier clock) {
        this.handler = handler;
        this.priority = priority;
        this.identity = identity;
        this.clock = clock;
    }

    @Override
    public boolean contains(ItemKey key) {
        // Without a clock, presentAt stays at Long.MIN_VALUE, so the snapshot is never used.
        if (clock == null) return scanFor(key);
        // Rescan only when the clock has moved since the last snapshot.
        long now = clock.getAsLong();
        if (now != presentAt) {
            present.clear();
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack st = handler.getStackInSlot(i);
                // ItemKey.of returns null for an empty stack, so this check keeps null out of the
                // set.
                if (!st.isEmpty()) present.add(ItemKey.of(st));
            }
            presentAt = now;
        }
        return present.contains(key);
    }

    @Override
    public long insert(ItemKey key, long amount, boolean simulate) {
        long remaining = amount;
        // Pass 0 tops up slots already holding the key, pass 1 fills empty slots. When the
        // snapshot says the key is absent, there is nothing to top up, so start at pass 1.
        int firstPass = (clock != null && !contains(key)) ? 1 : 0;
        for (int pass = firstPass; pass < 2 && remaining > 0; pass++) {
            for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
                ItemStack there = handler.getStackInSlot(i);
                boolean eligible = pass == 0 ? key.matches(there) : there.isEmpty();
                if (!eligible) continue;
                // Caps each slot offer at one stack. For example, 100 with a max of 64 offers 64,
                // then 36. The min with an int keeps the cast in range.
                int batch = (int) Math.min(remaining, key.maxStackSize());
                ItemStack rejected = handler.insertItem(i, key.toStack(batch), simulate);
                // insertItem hands back what the slot refused, so only the accepted part is
                // counted.
                remaining -= batch - rejected.getCount();
            }
        }
        // Keep a live snapshot exact through our own inserts.
        if (!simulate && remaining < amount && presentAt != Long.MIN_VALUE) {
            present.add(key);
        }
        return amount - remaining;
    }

    @Override
    public long extract(ItemKey key, long amount, boolean simulate) {
        // A live snapshot answers a miss without walking the slots.
        if (clock != null && !contains(key)) return 0;
        long remaining = amount;
        for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
            if (!key.matches(handler.getStackInSlot(i))) continue;
            int batch = (int) Math.min(remaining, key.maxStackSize());
            // Only count what matches the key exactly, components included.
            ItemStack got = handler.extractItem(i, batch, simulate);
            if (got.isEmpty() || !key.matches(got)) continue;
            remaining -= got.getCount();
        }
        // A real extraction may have emptied a slot, so only a rescan can tell whether the
        // key is still present: drop the snapshot.
        if (!simulate && remaining < amount) presentAt = Long.MIN_VALUE;
        return amount - remaining;
    }

    /** The uncached slot walk behind {@link #contains} when there is no clock. */
    private boolean scanFor(ItemKey key) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (key.matches(handler.getStackInSlot(i))) return true;
        }
        return false;
    }

    @Override
    public void collect(KeyCounter out) {
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack st = handler.getStackInSlot(i);
            // Each non-empty slot is posted separately, so slots of the same key sum in the
            // counter.
            if (!st.isEmpty()) out.add(ItemKey.of(st), st.getCount());
        }
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public Object identity() {
        return identity;
    }
}
