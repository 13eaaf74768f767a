/*
 * Keeps a map from chemical kind to stored amount in which every entry is positive: add and remove
 * delete entries that reach zero or below, and the codec rebuilds the map through add. Storages
 * accumulate into it via collect, and keys and entries expose the live map rather than copies.
 */
package dev.nexus.core.chemical;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A mutable chemical-kind-to-amount map. Nothing here references a Mekanism type.
 */
public final class ChemicalCounter {

    /** Serialized form of a single kind and its amount. */
    private record Entry(ChemicalKey key, long amount) {

        /**
         * Each entry is written as a key field and an amount field.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ChemicalKey.CODEC.fieldOf("key").forGetter(Entry::key),
                Codec.LONG.fieldOf("amount").forGetter(Entry::amount)).apply(i, Entry::new));
    }

    public static final Codec<ChemicalCounter> CODEC = Entry.CODEC.listOf().xmap(list -> {
        ChemicalCounter c = new ChemicalCounter();
        // Decoding goes through add, so zero or negative amounts vanish and repeated keys are
        // summed.
        for (Entry e : list) c.add(e.key(), e.amount());
        return c;
    }, c -> {
        List<Entry> list = new ArrayList<>();
        for (var e : c.map.object2LongEntrySet()) list.add(new Entry(e.getKey(), e.getLongValue()));
        return list;
    });

    private final Object2LongOpenHashMap<ChemicalKey> map = new Object2LongOpenHashMap<>();

    public long get(ChemicalKey key) {
        // Absent kinds read as the map's default of 0.
        return map.getLong(key);
    }

    /** Adds {@code amount}; non-positive results drop the entry. */
    public void add(ChemicalKey key, long amount) {
        if (amount == 0) return;
        // addTo returns the old value, so v is the new total, e.g. 5 plus -5 gives 0 and the entry
        // is removed; a negative amount on an absent key is stored briefly and then removed.
        long v = map.addTo(key, amount) + amount;
        if (v <= 0) map.removeLong(key);
    }

    /** Removes up to {@code amount}; returns what was actually removed. */
    public long remove(ChemicalKey key, long amount) {
        long present = map.getLong(key);
        long taken = Math.min(present, amount);
        // Covers an absent kind and a non-positive request; nothing changes then.
        if (taken <= 0) return 0;
        if (taken == present) map.removeLong(key);
        else map.put(key, present - taken);
        return taken;
    }

    public void addAll(ChemicalCounter other) {
        for (var e : other.map.object2LongEntrySet()) add(e.getKey(), e.getLongValue());
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    /**
     * A view of the map, so later add or remove calls show through it.
     */
    public Set<ChemicalKey> keys() {
        return map.keySet();
    }

    public Iterable<Object2LongMap.Entry<ChemicalKey>> entries() {
        return map.object2LongEntrySet();
    }

    /** Total stored across all kinds. */
    public long total() {
        long s = 0;
        for (long v : map.values()) s += v;
        return s;
    }
}
