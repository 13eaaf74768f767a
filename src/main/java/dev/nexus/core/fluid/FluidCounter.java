package dev.nexus.core.fluid;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Aggregated fluid view: a map from {@link FluidKey} to the total amount
 * available in millibuckets (mB).
 *
 * <p>Amounts are {@code long}, so totals across many tanks may exceed
 * {@code Integer.MAX_VALUE}.
 */
public final class FluidCounter {

    private record Entry(FluidKey key, long amount) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            FluidKey.CODEC.fieldOf("key").forGetter(Entry::key),
            Codec.LONG.fieldOf("amount").forGetter(Entry::amount)
        ).apply(i, Entry::new));
    }

    // Serialized as a list of entries; the map is rebuilt from it on decode.
    public static final Codec<FluidCounter> CODEC = Entry.CODEC.listOf()
        .xmap(
            list -> {
                // Decoding goes through add, so duplicate keys are summed and entries with zero or
                // negative amounts are dropped.
                FluidCounter c = new FluidCounter();
                for (Entry e : list) c.add(e.key(), e.amount());
                return c;
            },
            c -> {
                List<Entry> list = new ArrayList<>();
                for (var e : c.map.object2LongEntrySet()) {
                    list.add(new Entry(e.getKey(), e.getLongValue()));
                }
                return list;
            });

    private final Object2LongOpenHashMap<FluidKey> map = new Object2LongOpenHashMap<>();

    public long get(FluidKey key) {
        return map.getLong(key);
    }

    public void add(FluidKey key, long amount) {
        if (amount == 0) return;
        // addTo returns the previous value, so adding amount gives the new total. Entries at or
        // below zero are removed, so the map never holds non-positive amounts. Example: 5 plus -5
        // removes the key.
        long v = map.addTo(key, amount) + amount;
        if (v <= 0) map.removeLong(key);
    }

    /** Remove up to {@code amount}, returns the amount actually removed. */
    public long remove(FluidKey key, long amount) {
        // An absent key reads as 0, so removing it, or removing a non-positive amount, returns 0
        // and changes nothing.
        long present = map.getLong(key);
        long taken = Math.min(present, amount);
        if (taken <= 0) return 0;
        if (taken == present) map.removeLong(key);
        else map.put(key, present - taken);
        return taken;
    }

    public void addAll(FluidCounter other) {
        for (var e : other.map.object2LongEntrySet()) add(e.getKey(), e.getLongValue());
    }

    public boolean isEmpty() { return map.isEmpty(); }

    public int size() { return map.size(); }

    /**
     * This is the map's live key view, not a copy.
     */
    public Set<FluidKey> keys() { return map.keySet(); }

    public Iterable<Object2LongMap.Entry<FluidKey>> entries() { return map.object2LongEntrySet(); }

    public long total() {
        long s = 0;
        for (long v : map.values()) s += v;
        return s;
    }
}
