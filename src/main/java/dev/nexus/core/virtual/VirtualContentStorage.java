/*
 * Routes item-storage calls for portion keys to a network's fluid and chemical storages. Insert
 * and extract unwrap the key through VirtualKeys, trying fluid content before chemical content,
 * and pass the amount and simulate flag through unchanged. Collect goes the other way and mints a
 * portion key for each fluid and chemical in the network's computed inventories. Capsules and
 * ordinary items unwrap to null and get 0.
 */
package dev.nexus.core.virtual;

import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

/**
 * Adapts a {@link Network}'s fluid and chemical storages to one item {@link IStorage}, exposing
 * their contents as portion keys. Keys that are not virtual portions are ignored.
 */
public final class VirtualContentStorage implements IStorage {

    private final Network network;

    public VirtualContentStorage(Network network) {
        this.network = network;
    }

    @Override
    public long insert(ItemKey key, long amount, boolean simulate) {
        // fluidOf and chemicalOf return null for capsules (a packed amount is set) and for
        // non-portion items, so such keys fall through both branches.
        FluidKey f = VirtualKeys.fluidOf(key);
        if (f != null) return network.fluids().insert(f, amount, simulate);
        ChemicalKey c = VirtualKeys.chemicalOf(key);
        if (c != null) return network.chemicals().insert(c, amount, simulate);
        return 0;
    }

    @Override
    public long extract(ItemKey key, long amount, boolean simulate) {
        FluidKey f = VirtualKeys.fluidOf(key);
        if (f != null) return network.fluids().extract(f, amount, simulate);
        ChemicalKey c = VirtualKeys.chemicalOf(key);
        if (c != null) return network.chemicals().extract(c, amount, simulate);
        return 0;
    }

    @Override
    public void collect(KeyCounter out) {
        // Amounts are copied unscaled, so the count reported for a portion key equals the
        // storage's own amount; inserting 250 portions asks the fluid storage for 250 units.
        for (var e : network.fluids().computeInventory().entries()) {
            out.add(VirtualKeys.fluid(e.getKey()), e.getLongValue());
        }
        for (var e : network.chemicals().computeInventory().entries()) {
            out.add(VirtualKeys.chemical(e.getKey()), e.getLongValue());
        }
    }

    // Existence check: a simulated extraction of one unit.
    @Override
    public boolean contains(ItemKey key) {
        return VirtualKeys.isVirtual(key) && extract(key, 1, true) > 0;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public Object identity() {
        // The same fixed string is returned by every instance, whichever network it adapts.
        return "nexus_systems:virtual_content";
    }

    @Override
    public boolean isBridge() {
        return true;
    }
}
