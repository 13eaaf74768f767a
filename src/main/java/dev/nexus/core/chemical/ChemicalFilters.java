package dev.nexus.core.chemical;

import dev.nexus.core.storage.ItemFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chemical filtering over an item filter's slots: tank items placed in the filter name the
 * chemical kinds they hold.
 */
public final class ChemicalFilters {

    private ChemicalFilters() {
    }

    /** Distinct kinds held by the items in the filter's first nine slots. */
    public static List<ChemicalKey> keys(ItemFilter filter) {
        List<ChemicalKey> out = new ArrayList<>();
        // Only slots 0 to 8 are read, whatever the container's size.
        for (int i = 0; i < 9; i++) {
            for (ChemicalKey k : ChemicalBridge.keysIn(filter.container().getItem(i))) {
                // Kinds keep first-seen order and are not repeated.
                if (!out.contains(k)) out.add(k);
            }
        }
        return out;
    }

    /** True when the filter names {@code key}; a filter naming no kinds matches everything. */
    public static boolean matches(ItemFilter filter, ChemicalKey key) {
        // The keys are rebuilt from every slot item on each call.
        List<ChemicalKey> keys = keys(filter);
        return keys.isEmpty() || keys.contains(key);
    }
}
