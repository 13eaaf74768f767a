/*
 * Joins one antenna's network to the networks on other antennas sharing its channel key. Every
 * storage, crafting and energy call resolves the remotes afresh through remotes(), which is empty
 * unless some active quantum antenna on the channel sits in the local network. Peers come from
 * WirelessLinks and are kept only while loaded, active, quantum and still on the same key. The
 * storage views fill or drain remotes in list order with their native operations, crafting orders
 * go to the first remote that accepts, and balanceEnergy evens out fill ratios. Only the level,
 * position and key are kept between calls.
 */
package dev.nexus.core.wireless;

import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.chemical.IChemicalStorage;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.ExternalCrafter;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.WirelessLinks;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A quantum link from one antenna: exposes the item, fluid and chemical storages and the crafting
 * of the networks reached over the link's channel, and equalizes energy with them.
 */
public final class QuantumLink {

    private final ServerLevel level;
    private final BlockPos antenna;
    /**
     * The channel string; it is compared with each antenna's linkKey and embedded in the storage
     * identities.
     */
    private final String key;

    public QuantumLink(ServerLevel level, BlockPos antenna, String key) {
        this.level = level;
        // An immutable copy, so a mutable position handed in cannot later change which network
        // find resolves.
        this.antenna = antenna.immutable();
        this.key = key;
    }

    public String key() {
        return key;
    }

    private Object identity(String kind) {
        // For key "alpha" and kind "items" this yields "nexus_systems:quantum/items/alpha", so two
        // links on one channel report equal identities per kind.
        return "nexus_systems:quantum/" + kind + "/" + key;
    }

    private boolean active() {
        // The local network is looked up on every call; null means the antenna is in no network
        // and the link counts as inactive.
        Network local = NetworkManager.find(level, antenna);
        if (local == null) {
            return false;
        }
        for (AntennaBlockEntity a : local.nodesOf(AntennaBlockEntity.class)) {
            // Any matching antenna in the local network qualifies, not only the one at this link's
            // position.
            if (a.linkActive() && a.isQuantum() && a.linkKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The networks reached over this link's channel; empty while no active quantum antenna on the
        channel is part of the local network. */
    public List<Network> remotes() {
        if (!active()) {
            return List.of();
        }
        return remotes(level, key);
    }

    /** The networks reachable over the channel {@code key} from {@code level}, resolved from the
        registry right now (no local antenna needed), without duplicates. */
    public static List<Network> remotes(ServerLevel level, String key) {
        // The LinkedHashSet drops a network reached through several peer antennas while keeping
        // registry order, and that order decides which remote is filled or drained first.
        Set<Network> out = new LinkedHashSet<>();
        for (var e : WirelessLinks.elsewhere(level, key).entrySet()) {
            ServerLevel other = e.getKey();
            for (BlockPos pos : e.getValue()) {
                // Each registry position is checked with peer before its network is looked up in
                // that peer's own level.
                AntennaBlockEntity peer = peer(other, pos, key);
                if (peer == null) {
                    continue;
                }
                Network n = NetworkManager.get(other).getNetwork(pos);
                if (n != null) {
                    out.add(n);
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** The antenna behind one registry entry if it is loaded, active, quantum and still on the
        channel {@code key}; otherwise {@code null}. */
    @Nullable
    public static AntennaBlockEntity peer(ServerLevel level, BlockPos pos, String key) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof AntennaBlockEntity a
                && a.linkActive()
                && a.isQuantum()
                && a.linkKey().equals(key)
                ? a
                : null;
    }

    // --- storage ---------------------------------------------------------

    public final IStorage items = new IStorage() {
        @Override
        public long insert(ItemKey k, long amount, boolean simulate) {
            // Greedy fill: each remote is offered only what is still left. With 100 requested, a
            // first remote taking 60 and a second taking 40 gives 100; with no remotes or no
            // takers it returns 0.
            long left = amount;
            for (Network n : remotes()) {
                if (left <= 0) {
                    break;
                }
                left -= n.storage().insertNative(k, left, simulate);
            }
            return amount - left;
        }

        @Override
        public long extract(ItemKey k, long amount, boolean simulate) {
            long left = amount;
            for (Network n : remotes()) {
                if (left <= 0) {
                    break;
                }
                left -= n.storage().extractNative(k, left, simulate);
            }
            return amount - left;
        }

        @Override
        public void collect(KeyCounter out) {
            for (Network n : remotes()) {
                // Each remote's native inventory is added into out in turn, so a key held by two
                // remotes is contributed by both.
                out.addAll(n.storage().computeNativeInventory());
            }
        }

        @Override
        public Object identity() {
            return QuantumLink.this.identity("items");
        }

        @Override
        public boolean isBridge() {
            return true;
        }
    };

    public final IFluidStorage fluids = new IFluidStorage() {
        @Override
        public long insert(FluidKey k, long amount, boolean simulate) {
            // Same fill-in-order pattern as the item view, against each remote's fluid storage.
            long left = amount;
            for (Network n : remotes()) {
                if (left <= 0) {
                    break;
                }
                left -= n.fluids().insertNative(k, left, simulate);
            }
            return amount - left;
        }

        @Override
        public long extract(FluidKey k, long amount, boolean simulate) {
            long left = amount;
            for (Network n : remotes()) {
                if (left <= 0) {
                    break;
                }
                left -= n.fluids().extractNative(k, left, simulate);
            }
            return amount - left;
        }

        @Override
        public void collect(FluidCounter out) {
            for (Network n : remotes()) {
                out.addAll(n.fluids().computeNativeInventory());
            }
        }

        @Override
        public Object identity() {
            return QuantumLink.this.identity("fluids");
        }

        @Override
        public boolean isBridge() {
            return true;
        }
    };

    public final IChemicalStorage chemicals = new IChemicalStorage() {
        @Override
        public long insert(ChemicalKey k, long amount, boolean simulate) {
            // Same fill-in-order pattern, against each remote's chemical storage.
            long left = amount;
            for (Network n : remotes()) {
                if (left <= 0) {
                    break;
                }
                left -= n.chemicals().insertNative(k, left, simulate);
            }
            return amount - left;
        }

        @Override
        public long extract(ChemicalKey k, long amount, boolean simulate) {
            long left = amount;
            for (Network n : remotes()) {
                if (left <= 0) {
                    break;
                }
                left -= n.chemicals().extractNative(k, left, simulate);
            }
            return amount - left;
        }

        @Override
        public void collect(ChemicalCounter out) {
            for (Network n : remotes()) {
                out.addAll(n.chemicals().computeNativeInventory());
            }
        }

        @Override
        public Object identity() {
            return QuantumLink.this.identity("chemicals");
        }

        @Override
        public boolean isBridge() {
            return true;
        }
    };

    /**
     * The crafter over the link: offers what the remote networks can craft natively, and places an
     * order on the first remote that can craft the key and accepts the submission.
     */
    public final ExternalCrafter crafter = new ExternalCrafter() {
        @Override
        public Component name() {
            return Component.translatable("nexus_systems.link.quantum_name");
        }

        @Override
        public Set<ItemKey> craftables() {
            // The union of every remote's native craftable keys.
            Set<ItemKey> out = new HashSet<>();
            for (Network n : remotes()) {
                out.addAll(n.crafting().nativeCraftableKeys());
            }
            return out;
        }

        @Override
        public boolean order(ItemKey k, long amount, @Nullable UUID requester) {
            for (Network n : remotes()) {
                // Only remotes that list the key are asked; any result other than Failed counts as
                // placed, and the whole amount goes to that single remote without splitting.
                if (n.crafting().nativeCraftableKeys().contains(k)
                        && !(n.crafting().submit(k, amount, requester) instanceof CraftingService.SubmitResult.Failed)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isCrafting(ItemKey k) {
            // True when any remote reports the key as being crafted there.
            for (Network n : remotes()) {
                if (n.crafting().isCraftingHere(k)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Whether this link's antenna is the first active quantum antenna on its channel in the local
     * network, so the crafter is offered only once per network and channel.
     */
    public boolean offersCrafter() {
        Network local = NetworkManager.find(level, antenna);
        if (local == null) {
            return false;
        }
        // The first matching antenna in nodesOf order wins, so when several antennas in one
        // network share a channel only the link at that antenna's position answers true.
        for (AntennaBlockEntity a : local.nodesOf(AntennaBlockEntity.class)) {
            if (a.linkActive() && a.isQuantum() && a.linkKey().equals(key)) {
                return a.getBlockPos().equals(antenna);
            }
        }
        return false;
    }

    /* --- energy -------------------------------------------------------- */

    /** Equalizes the relative charge of the local network with each remote network. */
    public void balanceEnergy() {
        Network local = NetworkManager.find(level, antenna);
        if (local == null) {
            return;
        }
        for (Network remote : remotes()) {
            balance(local, remote);
        }
    }

    /**
     * Example: a holds 300 of 1000 and b 100 of 1000, so target is 400*1000/2000 = 200 and move is
     * 100 from a to b. With a at 0 of 1000 and b at 600 of 2000, target is 200 and move is -200,
     * leaving both at a fill ratio of 0.2.
     */
    static void balance(Network a, Network b) {
        long sa = a.energy().stored();
        long ca = a.energy().capacity();
        long sb = b.energy().stored();
        long cb = b.energy().capacity();
        // A side with no capacity has no fill ratio, so nothing moves.
        if (ca <= 0 || cb <= 0) {
            return;
        }
        // The share of the combined charge that gives a the same fill ratio as b.
        double target = ((double) sa + sb) * ca / ((double) ca + cb);
        // The cast truncates toward zero, so a gap under one unit moves nothing.
        long move = (long) (sa - target);
        if (move > 0) {
            transfer(a, b, move);
        } else if (move < 0) {
            transfer(b, a, -move);
        }
    }

    private static void transfer(Network from, Network to, long amount) {
        // A simulated insert finds the room first, so no more is extracted than the receiver can
        // take.
        long room = to.energy().insert(amount, true);
        long taken = from.energy().extract(Math.min(amount, room), false);
        if (taken <= 0) {
            return;
        }
        long given = to.energy().insert(taken, false);
        if (given < taken) {
            // Whatever the receiver refused after extraction goes back to the source. Example: 100
            // asked and 70 of room, so 70 is extracted; if only 50 is accepted, 20 is put back.
            from.energy().insert(taken - given, false);
        }
    }
}
