package dev.nexus.core.storage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

/**
 * A {@link ItemFilter} + {@link AccessMode} gate around an {@link IStorage}: the forwarding
 * layer that enforces a filter and an IO direction.
 *
 * <p>{@link #contains(ItemKey)} follows {@link #extract} — a whitelist
 * that blocks extraction must not keep advertising the item as present.
 */
public final class FilteredStorage implements IStorage {
    private final IStorage inner;
    private final ItemFilter filter;
    private final AccessMode mode;

    public FilteredStorage(IStorage inner, ItemFilter filter, AccessMode mode) {
        this.inner = inner;
        this.filter = filter;
        this.mode = mode;
    }

    @Override
    public long insert(ItemKey key, long amount, boolean simulate) {
        // A blocked direction or filtered key returns 0 without calling the inner storage at all.
        return (mode.canInsert() && filter.matches(key)) ? inner.insert(key, amount, simulate) : 0;
    }

    @Override
    public long extract(ItemKey key, long amount, boolean simulate) {
        return (mode.canExtract() && filter.matches(key)) ? inner.extract(key, amount, simulate) : 0;
    }

    @Override
    public void collect(KeyCounter out) {
        // Insert-only storages hide their contents, matching extract and contains.
        if (!mode.canExtract()) return;
        // An empty filter passes every key, so the scratch copy would be wasted work.
        if (filter.isEmpty()) {
            inner.collect(out);
            return;
        }
        // Collect into a scratch counter, then post only the whitelisted keys.
        var buffer = new KeyCounter();
        inner.collect(buffer);
        for (Object2LongMap.Entry<ItemKey> e : buffer.entries()) {
            if (filter.matches(e.getKey())) out.add(e.getKey(), e.getLongValue());
        }
    }

    @Override
    public int priority() {
        // Priority and identity pass straight through, so NetworkStorage sorts and dedups the
        // wrapper as its inner container.
        return inner.priority();
    }

    @Override
    public Object identity() {
        return inner.identity();
    }

    @Override
    public boolean contains(ItemKey key) {
        // Follow extract's gate: a filter that blocks retrieval must not advertise the item.
        return mode.canExtract() && filter.matches(key) && inner.contains(key);
    }
}
