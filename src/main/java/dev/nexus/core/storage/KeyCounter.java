package dev.nexus.core.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Set;

/**
 * Mutable multiset of item templates ({@link ItemKey}) → long counts. Backed by a
 * primitive-long {@link Object2LongOpenHashMap}.
 *
 * <p>Every {@link IStorage} can {@linkplain IStorage#collect(KeyCounter) post} into one
 * to build an aggregate inventory.
 *
 * <p>Entries that drop to zero or below are removed so {@link #isEmpty()} stays clean.
 */
public final class KeyCounter {
    private record Entry(ItemKey key, long amount) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                        ItemKey.CODEC.fieldOf("key").forGetter(Entry::key),
                        Codec.LONG.fieldOf("amount").forGetter(Entry::amount))
                .apply(i, Entry::new));
    }

    /** List-of-entries codec; key order is not semantically meaningful. */
    public static final Codec<KeyCounter> CODEC = Entry.CODEC.listOf().xmap(list -> {
        var c = new KeyCounter();
        // Decoding goes through add, so duplicate keys are summed and zero or negative entries are
        // dropped.
        for (var e : list) c.add(e.key(), e.amount());
        return c;
    }, c -> {
        var list = new ArrayList<Entry>(c.map.size());
        for (var e : c.map.object2LongEntrySet()) {
            list.add(new Entry(e.getKey(), e.getLongValue()));
        }
        return list;
    });

    private final Object2LongOpenHashMap<ItemKey> map = new Object2LongOpenHashMap<>();

    /** Current count for {@code key}, or {@code 0} when absent. */
    public long get(ItemKey key) {
        // An absent key reads as the map's default return value, 0.
        return map.getLong(key);
    }

    /**
     * Add {@code amount} to {@code key}'s total. A zero {@code amount} is a no-op; a key
     * whose total drops to zero or below is removed.
     */
    public void add(ItemKey key, long amount) {
        if (amount == 0) return;
        // addTo returns the previous value, so previous plus amount is the new total. For example,
        // 5 plus -5 gives 0, which is removed. Subtracting 3 from an absent key stores -3 for a
        // moment and then removes it, so negatives never stay.
        long updated = map.addTo(key, amount) + amount;
        if (updated <= 0) {
            map.removeLong(key);
        }
    }

    /**
     * Subtract up to {@code amount} from {@code key}'s total and return how much
     * was actually removed (may be less than {@code amount} if the stock ran out).
     */
    public long remove(ItemKey key, long amount) {
        long have = map.getLong(key);
        // A negative amount gives a negative take, and asking for more than is held takes
        // everything.
        long taken = Math.min(have, amount);
        // An absent key or a non-positive request changes nothing and reports 0.
        if (taken <= 0) return 0;
        if (taken == have) {
            map.removeLong(key);
        } else {
            map.put(key, have - taken);
        }
        return taken;
    }

    /** Force {@code key}'s total to {@code amount}, removing it when non-positive. */
    public void set(ItemKey key, long amount) {
        if (amount <= 0) {
            map.removeLong(key);
        } else {
            map.put(key, amount);
        }
    }

    /** Merge another counter into this one. */
    public void addAll(KeyCounter other) {
        for (var e : other.map.object2LongEntrySet()) {
            add(e.getKey(), e.getLongValue());
        }
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    /** Distinct item templates currently present. */
    public Set<ItemKey> keys() {
        // This is a live view backed by the map, so changes through it alter the counter.
        return map.keySet();
    }

    /** Fastutil entries (key + primitive count). */
    public Iterable<Object2LongMap.Entry<ItemKey>> entries() {
        // This is also live. Iterating it while adding to this same counter is not supported.
        return map.object2LongEntrySet();
    }

    public void clear() {
        map.clear();
    }

    /** Sum of every count — total item volume. */
    public long total() {
        long sum = 0;
        for (long v : map.values()) sum += v;
        return sum;
    }

    /** An independent copy of this counter. */
    public KeyCounter copy() {
        var c = new KeyCounter();
        // Keys are immutable and counts are primitives, so a shallow copy of the map is fully
        // independent.
        c.map.putAll(map);
        return c;
    }
}
