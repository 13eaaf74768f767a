/*
 * Pools the fluid storages supplied by the network's FluidStorageProvider nodes and spreads
 * inserts and extracts across them. The storage list is built lazily, deduplicated by identity and
 * sorted highest priority first, and it is kept until invalidateStorages clears it along with the
 * inventory snapshot. Inserts fill from the high-priority end and extracts drain from the low end.
 * The native variants skip bridge storages. cachedInventory reuses one snapshot for CACHE_TICKS
 * game ticks, and any executed transfer that moved fluid discards it.
 */
package dev.nexus.core.fluid;

import dev.nexus.core.grid.Network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View of a {@link Network} as a shared pool of fluids, in millibuckets.
 */
public final class NetworkFluidStorage {

    /**
     * A snapshot taken at tick 100 serves reads at ticks 100 to 109 and is rebuilt at tick 110.
     */
    private static final int CACHE_TICKS = 10;

    private final Network network;
    private List<IFluidStorage> storages;
    private FluidCounter cached;
    private long cachedAt = Long.MIN_VALUE;

    public NetworkFluidStorage(Network network) {
        this.network = network;
    }

    /** Call when a topology change may have occurred. */
    public void invalidateStorages() {
        this.storages = null;
        this.cached = null;
    }

    private List<IFluidStorage> storages() {
        if (storages == null) {
            List<IFluidStorage> list = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (FluidStorageProvider p : network.nodesOf(FluidStorageProvider.class)) {
                p.provideFluidStorages(s -> {
                    // Only the first storage with a given identity is kept, so a tank reported by
                    // several nodes counts once.
                    if (seen.add(s.identity())) list.add(s);
                });
            }
            // The reversed comparator puts the highest priority first. List.sort is stable, so
            // equal priorities keep provider order.
            list.sort(Comparator.comparingInt(IFluidStorage::priority).reversed());
            storages = List.copyOf(list);
        }
        return storages;
    }

    public int storageCount() { return storages().size(); }

    public long insert(FluidKey key, long amount, boolean simulate) {
        return insert(key, amount, simulate, false);
    }

    public long extract(FluidKey key, long amount, boolean simulate) {
        return extract(key, amount, simulate, false);
    }

    /** Insert skipping bridge storages. */
    public long insertNative(FluidKey key, long amount, boolean simulate) {
        return insert(key, amount, simulate, true);
    }

    /** Extract skipping bridge storages. Counterpart to {@link #insertNative}. */
    public long extractNative(FluidKey key, long amount, boolean simulate) {
        return extract(key, amount, simulate, true);
    }

    /** Fluid inventory of the non-bridge storages only. */
    public FluidCounter computeNativeInventory() {
        FluidCounter out = new FluidCounter();
        for (IFluidStorage s : storages()) {
            if (!s.isBridge()) s.collect(out);
        }
        return out;
    }

    private long insert(FluidKey key, long amount, boolean simulate, boolean nativeOnly) {
        if (key == null || amount <= 0) return 0;
        long left = amount;

        List<IFluidStorage> list = storages();
        // Storages already holding this fluid are filled first, then the rest,
        // each group in priority order.
        List<IFluidStorage> holders = new ArrayList<>();
        List<IFluidStorage> others = new ArrayList<>();
        // Each contains call runs a simulated 1 mB extract on that storage.
        for (IFluidStorage s : list) {
            if (nativeOnly && s.isBridge()) continue;
            (s.contains(key) ? holders : others).add(s);
        }
        // Example: inserting 1000 mB where a holder accepts 300 and another storage takes the rest
        // sends 300 to the holder and 700 to the other, returning 1000.
        for (List<IFluidStorage> group : List.of(holders, others)) {
            for (IFluidStorage s : group) {
                if (left <= 0) break;
                left -= s.insert(key, left, simulate);
            }
        }
        // Simulations, and executed calls that moved nothing, leave the snapshot intact.
        if (!simulate && left != amount) cached = null;
        return amount - left;
    }

    private long extract(FluidKey key, long amount, boolean simulate, boolean nativeOnly) {
        if (key == null || amount <= 0) return 0;
        long left = amount;

        List<IFluidStorage> list = storages();
        // Lowest priority drains first.
        for (int i = list.size() - 1; i >= 0 && left > 0; i--) {
            // The index runs from the end of the descending list, so the lowest priority drains
            // first.
            if (nativeOnly && list.get(i).isBridge()) continue;
            left -= list.get(i).extract(key, left, simulate);
        }
        if (!simulate && left != amount) cached = null;
        return amount - left;
    }

    public FluidCounter computeInventory() {
        FluidCounter out = new FluidCounter();
        for (IFluidStorage s : storages()) s.collect(out);
        return out;
    }

    public FluidCounter cachedInventory(long gameTime) {
        // A snapshot that was never taken or was invalidated is null and is always recomputed,
        // whatever cachedAt holds.
        if (cached == null || gameTime - cachedAt >= CACHE_TICKS) {
            cached = computeInventory();
            cachedAt = gameTime;
        }
        return cached;
    }
}
