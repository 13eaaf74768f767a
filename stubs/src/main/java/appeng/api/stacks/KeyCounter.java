// Stand-in for AE2's KeyCounter: only what nexus_systems calls.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Iterator;

/** Amounts per key; a key never added reads as 0. */
public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        // A sum of zero removes the key here, while AE2's KeyCounter keeps zero entries until
        // removeZeros is called.
        long now = amounts.addTo(key, amount) + amount;
        if (now == 0) amounts.removeLong(key);
    }

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public int size() {
        return amounts.size();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }
}
