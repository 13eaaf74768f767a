/*
 * Keeps a client-side map from item key to its latest grid entry. A full update replaces the map;
 * a partial one patches it entry by entry. A counter is bumped on every apply.
 */
package dev.nexus.menu;

import dev.nexus.core.storage.ItemKey;
import dev.nexus.net.GridEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The terminal's client-side mirror of the network's item list, updated by
 *  full or partial change lists. */
public final class GridRepo {
    private final Map<ItemKey, GridEntry> entries = new HashMap<>();
    private int version;

    public void apply(boolean full, List<GridEntry> changes) {
        if (full) entries.clear();
        for (var e : changes) {
            // An entry with no stock is dropped unless it is craftable, so craftable-only items
            // stay listed at amount 0.
            if (e.amount() <= 0 && !e.craftable()) entries.remove(e.key());
            else entries.put(e.key(), e);
        }
        // The counter is incremented even for an empty change list, so each apply yields a new
        // version number.
        version++;
    }

    public Collection<GridEntry> all() { return entries.values(); }

    public long amount(ItemKey key) {
        var e = entries.get(key);
        return e == null ? 0 : e.amount();
    }

    public boolean isCraftable(ItemKey key) {
        var e = entries.get(key);
        return e != null && e.craftable();
    }

    public int version() { return version; }
}
