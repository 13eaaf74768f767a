package dev.nexus.core.cell;

import dev.nexus.core.storage.ItemKey;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.Item;

/**
 * A filter card's contents baked into its target cell.
 *
 * <p>{@code fuzzy} widens {@link #listed membership} from the exact stack to the
 * item itself. {@code inverted} turns the list into a denylist; an empty list
 * still means "accept everything" either way.
 */
public record CellFilter(Set<ItemKey> keys, boolean fuzzy, boolean inverted) {

    /** No card — accepts everything. */
    public static final CellFilter OPEN = new CellFilter(Set.of(), false, false);

    /**
     * Set.copyOf detaches the filter from the caller's set, collapses duplicates and throws on a
     * null set or null entry.
     */
    public CellFilter {
        keys = Set.copyOf(keys); // snapshot
    }

    private Set<Item> items() {
        Set<Item> out = new HashSet<>();
        for (ItemKey k : keys) out.add(k.item());
        return out;
    }

    public boolean isOpen() {
        return keys.isEmpty();
    }

    /** Whether {@code key} (or its item, when fuzzy) is on the list. */
    public boolean listed(ItemKey key) {
        // Fuzzy matching compares only the item, so a listed stack with extra data still matches a
        // plain stack of the same item.
        if (fuzzy) {
            for (ItemKey k : keys) if (k.item() == key.item()) return true;
            return false;
        }
        return keys.contains(key);
    }

    /**
     * Whether {@code key} may be stored at all: an open filter takes
     * everything; otherwise allow keeps the listed, deny refuses the listed.
     */
    public boolean accepts(ItemKey key) {
        // The inequality acts as an exclusive or: an allowlist keeps listed keys, and a denylist
        // keeps keys that are not listed.
        return isOpen() || listed(key) != inverted;
    }

    /**
     * Whether {@code key} should be steered here: only a non-empty allow list
     * expresses a preference.
     */
    public boolean prefers(ItemKey key) {
        return !inverted && !isOpen() && listed(key);
    }

    /** The number of listed entries — distinct items when fuzzy. */
    public int size() {
        // Fuzzy mode counts distinct items, so two listed variants of one item count as 1.
        return fuzzy ? items().size() : keys.size();
    }
}
