/*
 * Combines every chemical storage offered by the network's ChemicalStorageProvider nodes into one
 * tank. The storage list is built lazily, deduplicated by identity and sorted by descending
 * priority, and it is kept until invalidateStorages. Inserts fill storages already holding the
 * kind first, extracts drain from the lowest priority up, and the native variants skip bridge
 * storages. A full inventory is cached for CACHE_TICKS game ticks and dropped whenever a real
 * insert or extract moves any amount.
 */
package dev.nexus.core.chemical;

import dev.nexus.core.grid.Network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregates all {@link ChemicalStorageProvider}s on a network into one virtual chemical tank.
 */
public final class NetworkChemicalStorage {

    private static final int CACHE_TICKS = 10;

    private final Network network;
    /**
     * Null until first needed and again after invalidateStorages.
     */
    private List<IChemicalStorage> storages;
    private ChemicalCounter cached;
    private long cachedAt = Long.MIN_VALUE;

    public NetworkChemicalStorage(Network network) {
        this.network = network;
    }

    /**
     * Drops the inventory too, so the next read rebuilds both from the current nodes.
     */
    public void invalidateStorages() {
        this.storages = null;
        this.cached = null;
    }

    private List<IChemicalStorage> storages() {
        if (storages == null) {
            List<IChemicalStorage> list = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (ChemicalStorageProvider provider : network.nodesOf(ChemicalStorageProvider.class)) {
                provider.provideChemicalStorages(storage -> {
                    // The first storage offered for an identity wins; later ones with the same
                    // identity are ignored.
                    if (seen.add(storage.identity())) list.add(storage);
                });
            }
            // Highest priority first; List.sort is stable, so equal priorities keep provider
            // order.
            list.sort(Comparator.comparingInt(IChemicalStorage::priority).reversed());
            storages = List.copyOf(list);
        }
        return storages;
    }

    public int storageCount() {
        return storages().size();
    }

    /** Inserts into all storages, bridges included. */
    public long insert(ChemicalKey key, long amount, boolean simulate) {
        return insert(key, amount, simulate, false);
    }

    public long extract(ChemicalKey key, long amount, boolean simulate) {
        return extract(key, amount, simulate, false);
    }

    /** Variant that skips bridge storages. */
    public long insertNative(ChemicalKey key, long amount, boolean simulate) {
        return insert(key, amount, simulate, true);
    }

    public long extractNative(ChemicalKey key, long amount, boolean simulate) {
        return extract(key, amount, simulate, true);
    }

    /** Inventory of the non-bridge storages only. */
    public ChemicalCounter computeNativeInventory() {
        // Not cached: each call collects from every non-bridge storage.
        ChemicalCounter out = new ChemicalCounter();
        for (IChemicalStorage storage : storages()) {
            if (!storage.isBridge()) storage.collect(out);
        }
        return out;
    }

    private long insert(ChemicalKey key, long amount, boolean simulate, boolean nativeOnly) {
        if (key == null || amount <= 0) return 0;
        long left = amount;
        List<IChemicalStorage> list = storages();
        // Storages already holding the kind are filled before the rest.
        List<IChemicalStorage> holders = new ArrayList<>();
        List<IChemicalStorage> others = new ArrayList<>();
        for (IChemicalStorage storage : list) {
            // Membership is tested by a simulated one-unit extract, so every eligible storage is
            // probed before any insert.
            if (nativeOnly && storage.isBridge()) continue;
            (storage.contains(key) ? holders : others).add(storage);
        }
        for (List<IChemicalStorage> group : List.of(holders, others)) {
            for (IChemicalStorage storage : group) {
                if (left <= 0) break;
                // Each storage gets only what is still left, e.g. 1000 into a holder taking 400
                // leaves 600 for the next.
                left -= storage.insert(key, left, simulate);
            }
        }
        // Simulated calls and calls that moved nothing keep the cached inventory.
        if (!simulate && left != amount) cached = null;
        return amount - left;
    }

    private long extract(ChemicalKey key, long amount, boolean simulate, boolean nativeOnly) {
        if (key == null || amount <= 0) return 0;
        long left = amount;
        // The list is sorted descending, so the reverse walk below visits priorities 5, 0, -2 as
        // -2, then 0, then 5.
        List<IChemicalStorage> list = storages();
        // Lowest priority storages are drained first.
        for (int i = list.size() - 1; i >= 0 && left > 0; i--) {
            // Bridges are skipped only in the native variants.
            if (nativeOnly && list.get(i).isBridge()) continue;
            left -= list.get(i).extract(key, left, simulate);
        }
        if (!simulate && left != amount) cached = null;
        return amount - left;
    }

    public ChemicalCounter computeInventory() {
        ChemicalCounter out = new ChemicalCounter();
        for (IChemicalStorage storage : storages()) storage.collect(out);
        return out;
    }

    public ChemicalCounter cachedInventory(long gameTime) {
        // Recomputes when empty or once 10 or more ticks have passed since the last fill; until
        // then every caller gets the same counter instance.
        if (cached == null || gameTime - cachedAt >= CACHE_TICKS) {
            cached = computeInventory();
            cachedAt = gameTime;
        }
        return cached;
    }
}
