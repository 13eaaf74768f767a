package dev.nexus.core.storage;

import dev.nexus.core.grid.Network;
import dev.nexus.core.virtual.VirtualContentStorage;
import dev.nexus.core.virtual.VirtualKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Per-network aggregate over all discovered {@link IStorage} adapters.
 *
 * <p><b>Sorted by {@link IStorage#priority()}:</b> storages sort by descending
 * priority (stable — equal priorities keep their {@link StorageProvider} discovery order).
 * <ul>
 *   <li>{@link #insert} offers the key first to storages that prefer it, then to those
 *       already holding it, then to the rest, each group in priority order.</li>
 *   <li>{@link #extract} drains the lowest priority first, so high-priority storages keep
 *       their stock.</li>
 * </ul>
 *
 * <p>Virtual keys bypass the adapters and go to a separate {@link VirtualContentStorage}.
 */
public final class NetworkStorage {
	/** Bumped whenever the storage set is invalidated — invalidates caches keyed on a layout. */
	private int layout;

    /** Cache validity of {@link #cachedInventory}, in game ticks. */
    private static final int CACHE_TICKS = 10;

    private final Network network;

    /** Lazily (re)collected as storage may appear/disappear mid-game. */
    private List<IStorage> storages; // sorted by descending priority

    /** Position of the block entity that provided each adapter, for reachability checks. */
    private final Map<IStorage, BlockPos> owners = new IdentityHashMap<>();

    /** Last computed aggregate inventory, reused within the cache period. */
    private KeyCounter cached;
    /** {@link Long#MIN_VALUE} until the first computation. */
    private long cachedAt = Long.MIN_VALUE;

    /** Holds virtual keys, kept apart from the adapters in {@link #storages}. */
    private final VirtualContentStorage virtual;

    public NetworkStorage(Network network) {
        this.network = network;
        this.virtual = new VirtualContentStorage(network);
    }

    /** Called when the network topology changes — forces re-discovery on the next use. */
    public void invalidateStorages() {
        // The aggregate was built from the old storage set, so it has to go together with it.
        this.storages = null;
        this.cached = null;
		// Bumping layout lets outside caches keyed on layoutVersion() notice the change.
		layout++;
    }

	/** The layout version: advances whenever {@link #invalidateStorages} runs. */
	public int layoutVersion() {
		return layout;
	}

	/**
	 * Contents moved without any structural change: drop the cached aggregate, but do NOT
	 * touch {@link #layout}.
	 */
	public void markContentsDirty() {
		// Only the aggregate goes stale here; the storage list and owner map stay valid.
		this.cached = null;
	}

    private List<IStorage> storages() {
        if (storages == null) {
            List<IStorage> list = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            // owners is rebuilt along with the list, so adapters from the previous discovery do
            // not stay reachable. It is keyed by adapter instance.
            owners.clear();
            for (StorageProvider p : network.nodesOf(StorageProvider.class)) {
                // Providers that are not block entities get no owner, and so pass every
                // reachability check.
                var owner = (p instanceof BlockEntity be) ? be.getBlockPos() : null;
                p.provideStorages(s -> {
                    // Dedup runs before sorting, so discovery order decides which adapter
                    // survives, not priority.
                    if (!seen.add(s.identity())) return; // same container already covered
                    list.add(s);
                    if (owner != null) owners.put(s, owner);
                });
            }
            // List.sort is stable, which keeps equal priorities in provider order.
            list.sort(Comparator.comparingInt(IStorage::priority).reversed()); // stable: ties keep order
            // The immutable copy means callers iterating storages() cannot disturb the cached
            // order.
            storages = List.copyOf(list);
        }
        return storages;
    }

	/** Number of distinct storages the network can reach. */
	public int storageCount() {
		return storages().size();
	}

    /** Inserts an item into the network's storage, highest priority first. */
    public long insert(ItemKey key, long amount, boolean simulate) {
        return insert(key, amount, simulate, false, null);
    }

    /** Extracts an item from the network's storage, lowest priority first. */
    public long extract(ItemKey key, long amount, boolean simulate) {
        return extract(key, amount, simulate, false, null);
    }

    /**
     * Receives returned items: the crafting ledger first claims what it is waiting for,
     * the rest is inserted into storage. Returns the total taken.
     */
    public long receive(ItemKey key, long amount, boolean simulate) {
        return receive(key, amount, simulate, null);
    }

    public long receive(ItemKey key, long amount, boolean simulate, @Nullable Predicate<BlockPos> reaches) {
        // A null key or a non-positive amount touches neither the crafting ledger nor storage.
        if (key == null || amount <= 0) return 0;
        long absorbed = network.crafting().claimReturn(key, amount, simulate);
        // If the ledger claims everything, the insert call gets 0 and returns 0 at once.
        return absorbed + insert(key, amount - absorbed, simulate, false, reaches);
    }

    /**
     * Like {@link #receive(ItemKey, long, boolean)}, but the unclaimed rest goes only into
     * storages that are not bridges.
     */
    public long receiveNative(ItemKey key, long amount, boolean simulate) {
        if (key == null || amount <= 0) return 0;
        long absorbed = network.crafting().claimReturn(key, amount, simulate);
        return absorbed + insertNative(key, amount - absorbed, simulate);
    }

    /**
     * Inserts {@code key} into the storages {@code reaches} allows and reports how much
     * was accepted.
     */
    public long insert(ItemKey key, long amount, boolean simulate, @Nullable Predicate<BlockPos> reaches) {
        return insert(key, amount, simulate, false, reaches);
    }

    /** Extracts {@code key} from the storages {@code reaches} allows (lowest priority first). */
    public long extract(ItemKey key, long amount, boolean simulate, @Nullable Predicate<BlockPos> reaches) {
        return extract(key, amount, simulate, false, reaches);
    }

    /**
     * Whether {@code s} may be used under {@code reaches}. Storages without a known owner
     * position always pass.
     */
    private boolean reachable(IStorage s, @Nullable Predicate<BlockPos> reaches) {
        if (reaches == null) return true;
        var owner = owners.get(s);
        // Adapters with no recorded owner always pass, even under a restrictive predicate.
        return owner == null || reaches.test(owner);
    }

    /** Native-only variants: skip bridge storages and refuse virtual keys. */
    public long insertNative(ItemKey key, long amount, boolean simulate) {
        return insert(key, amount, simulate, true, null);
    }
    public long extractNative(ItemKey key, long amount, boolean simulate) {
        return extract(key, amount, simulate, true, null);
    }

    /**
     * The contents of all storages that are not bridges, without the virtual stock.
     */
    public KeyCounter computeNativeInventory() {
        KeyCounter out = new KeyCounter();
        for (IStorage s : storages()) {
            if (!s.isBridge()) s.collect(out);
        }
        return out;
    }

    private long insert(ItemKey key, long amount, boolean simulate, boolean nativeOnly, @Nullable Predicate<BlockPos> reaches) {
        if (key == null || amount <= 0) return 0;
        if (VirtualKeys.isVirtual(key)) {
            if (nativeOnly) return 0; // the native view does not hold the virtual stock
            long in = virtual.insert(key, amount, simulate);
            // Only real, non-zero movements dirty the cache and reach the crafting side.
            if (!simulate && in > 0) moved(key, in);
            return in;
        }
        long remaining = amount;
        List<IStorage> list = storages();
        // Storages that prefer the key first, then those already holding it, then the rest;
        // each group keeps the priority order.
        List<IStorage> preferring = new ArrayList<>();
        List<IStorage> holders = new ArrayList<>();
        List<IStorage> others = new ArrayList<>();
        for (IStorage s : list) {
            // Bridges under nativeOnly and unreachable storages are dropped before grouping, so no
            // group ever sees them.
            if ((nativeOnly && s.isBridge()) || !reachable(s, reaches)) continue;
            (s.prefers(key) ? preferring : s.contains(key) ? holders : others).add(s);
        }
        for (List<IStorage> group : List.of(preferring, holders, others)) {
            for (IStorage s : group) {
                // Stops offering as soon as everything is placed, even in the middle of a group.
                if (remaining <= 0) break;
                remaining -= s.insert(key, remaining, simulate);
            }
        }
        // A positive delta reports an insertion, and a fully refused insert reports nothing.
        if (!simulate && remaining != amount) moved(key, amount - remaining);
        return amount - remaining;
    }

    /** Drops the cached aggregate and reports the movement to the crafting side. */
    private void moved(ItemKey key, long delta) {
        markContentsDirty();
		network.crafting().noteMoved(key, delta);
    }

    private long extract(ItemKey key, long amount, boolean simulate, boolean nativeOnly, @Nullable Predicate<BlockPos> reaches) {
        if (key == null || amount <= 0) return 0;
        if (VirtualKeys.isVirtual(key)) {
            if (nativeOnly) return 0; // the native view does not drain the virtual stock
            long out = virtual.extract(key, amount, simulate);
            if (!simulate && out > 0) moved(key, -out);
            return out;
        }
        long remaining = amount;
        List<IStorage> list = storages();
        // Walking the descending list backwards visits the lowest priority first.
        for (int i = list.size() - 1; i >= 0 && remaining > 0; i--) { // reverse iteration → lowest priority first
            if (nativeOnly && list.get(i).isBridge()) continue;
            if (!reachable(list.get(i), reaches)) continue;
            remaining -= list.get(i).extract(key, remaining, simulate);
        }
        // The delta is negated so the crafting side sees extraction as a decrease.
        if (!simulate && remaining != amount) moved(key, -(amount - remaining));
        return amount - remaining;
    }

    /** Recomputes the aggregate inventory of all storages plus the virtual stock. */
    public KeyCounter computeInventory() {
        KeyCounter out = new KeyCounter();
        for (IStorage s : storages()) {
            s.collect(out);
        }
        // The virtual stock is added on top of the adapter totals.
        virtual.collect(out);
        return out;
    }

    /** Returns the cached inventory, refreshing it when stale per {@link #CACHE_TICKS}. */
    public KeyCounter cachedInventory(long gameTime) {
        // The null check must come first, because gameTime minus Long.MIN_VALUE would overflow.
        // For example, a result computed at tick 100 serves through tick 109 and is recomputed at
        // 110. markContentsDirty forces an earlier recompute. The returned counter is the cached
        // object itself, so changing it changes the cache.
        if (cached == null || (gameTime - cachedAt) >= CACHE_TICKS) {
            cached = computeInventory();
            cachedAt = gameTime;
        }
        return cached;
    }

}
