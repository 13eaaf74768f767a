package dev.nexus.core.bus;

import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.SwitchCableBlockEntity;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.ItemKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Cable-to-cable transit: sends items, fluids and chemicals from a bus straight to the export-mode transfer parts of other cables in the same network.
 */
public final class Transit {
    private Transit() {}

    /**
     * One destination's priority for a key and its insert call. Destinations build it from two
     * method references through sink().
     */
    private interface Sink<K> {
        int rank(K key);
        long receive(K key, long amount, boolean simulate);
    }

    /**
     * cable is the position of the cable holding the part and is the position checked for switch
     * reachability. target is the block the part faces and is compared with the source block so a
     * transfer never goes back where it came from.
     */
    private record Destination<K>(BlockPos cable, BlockPos target, Sink<K> sink) {}

    /**
     * The receiving side of a transfer part.
     * @see #sink
     */
    @FunctionalInterface
    public interface Receiver<K> {
        long receive(K key, long amount, boolean simulate);
    }

    /**
     * Collects every export item transfer part in the network except the sending bus. Only items
     * pass a key for the switch reachability check.
     */
    public static long sendItems(Network network, BusContext from, ItemKey key, long amount, boolean simulate) {
        var out = new ArrayList<Destination<ItemKey>>();

        for (var c : network.nodesOf(CableBlockEntity.class))
            for (var p : c.parts().values())
                if (p.transfer != null && p.transfer.isExport() && p != from)
                    out.add(new Destination<>(c.getBlockPos(), p.transfer.targetPos(),
                        sink(p.transfer::transitRank, p.transfer::receiveTransit)));

        return send(network, from, key, amount, simulate, out, key);
    }

    public static long sendFluid(Network network, BusContext from, FluidKey key, long amount, boolean simulate) {
        var out = new ArrayList<Destination<FluidKey>>();

        for (var c : network.nodesOf(CableBlockEntity.class))
            for (var p : c.parts().values())
                if (p.fluidTransfer != null && p.fluidTransfer.isExport() && p != from)
                    out.add(new Destination<>(c.getBlockPos(), p.fluidTransfer.targetPos(),
                        sink(p.fluidTransfer::transitRank, p.fluidTransfer::receiveTransit)));

        // fluids skip the switch reachability check
        return send(network, from, key, amount, simulate, out, null);
    }

    public static long sendChemical(Network network, BusContext from, ChemicalKey key, long amount, boolean simulate) {
        var out = new ArrayList<Destination<ChemicalKey>>();

        for (var c : network.nodesOf(CableBlockEntity.class))
            for (var p : c.parts().values())
                if (p.chemicalTransfer != null && p.chemicalTransfer.isExport() && p != from)
                    out.add(new Destination<>(c.getBlockPos(), p.chemicalTransfer.targetPos(),
                        sink(p.chemicalTransfer::transitRank, p.chemicalTransfer::receiveTransit)));

        // chemicals skip the switch reachability check
        return send(network, from, key, amount, simulate, out, null);
    }

    /**
     * Adapts a rank function and a Receiver into one Sink so the three send methods can share
     * send().
     */
    private static <K> Sink<K> sink(ToIntFunction<K> rank, Receiver<K> receive) {
        return new Sink<>() {
            @Override
            public int rank(K key) {
                return rank.applyAsInt(key);
            }

            @Override
            public long receive(K key, long amount, boolean simulate) {
                return receive.receive(key, amount, simulate);
            }
        };
    }

    /**
     * Hands the amount to destinations of rank 2 first, then rank 1, skipping any that point back at the source.
     * @param item the stack to gate destinations on switch reachability, or {@code null} to reach them all
     */
    private static <K> long send(Network network, BusContext from, K key, long amount, boolean simulate, List<Destination<K>> all, @Nullable ItemKey item) {
        // No amount or no destinations returns 0 before any position is worked out.
        if (amount <= 0 || all.isEmpty()) return 0;

        // The block the sending bus faces. A destination facing the same block is skipped.
        var source = from.pos().relative(from.face());
        long sent = 0;

        // Rank 2 destinations are offered the amount before rank 1. A destination of any other
        // rank never receives. Both passes stop once the full amount is sent.
        for (int wanted = 2; wanted >= 1 && sent < amount; wanted--) {
            for (var d : all) {
                if (sent >= amount) break;
                if (d.target().equals(source) || d.sink().rank(key) != wanted) continue;

                if (item == null || reachable(network, from.pos(), d.cable(), item))
                    sent += d.sink().receive(key, amount - sent, simulate);
            }
        }
        return sent;
    }

    /**
     * Per-network cache of {@link #reachable} results.
     */
    private static final Map<Network, Map<String, Boolean>> PATHS = new WeakHashMap<>();

    /**
     * A predicate over positions saying which of them can be reached from {@code from} for this item, or {@code null} when every switch cable allows it, so the common case never walks the graph.
     */
    @Nullable
    public static Predicate<BlockPos> storagesReached(Network network, BlockPos from, ItemKey item) {
        // Returning null lets callers skip per-position checks when no switch blocks this item.
        if (network.nodesOf(SwitchCableBlockEntity.class).stream().allMatch(s -> s.allows(item))) return null;
        return at -> reachable(network, from, at, item);
    }

    /**
     * Whether {@code to} can be reached from {@code from} through the network, passing only switch cables that allow the item.
     */
    public static boolean reachable(Network network, BlockPos from, BlockPos to, ItemKey item) {
        // Equal positions count as reachable before any switch is looked at.
        if (from.equals(to)) return true;
        // with every switch open, every position is reachable; the closed ones go into the cache key
        var closed = new StringBuilder();
        for (var s : network.nodesOf(SwitchCableBlockEntity.class))
            if (!s.allows(item)) closed.append(s.getBlockPos().asLong()).append(',');
        if (closed.isEmpty()) return true;

        // Held weakly per network, so a network's cache goes once the network is no longer
        // referenced elsewhere.
        var cache = PATHS.computeIfAbsent(network, n -> new HashMap<>());
        // keep the cache bounded
        if (cache.size() > 4096) cache.clear();
        // both positions, the item identity and the switches closed to it
        var id = from.asLong() + "|" + to.asLong() + "|" + item.registryName() + "|" + item.hashCode() + "|" + closed;
        var known = cache.get(id);
        if (known != null) return known;

        boolean result = search(network, from, to, item);
        cache.put(id, result);
        return result;
    }

    /**
     * Breadth-first walk from `from`. A step counts only when both blocks are network members and
     * each connects on the shared face. Any antenna also steps to every antenna in the network.
     * Closed switches are never queued, so a closed switch as `to` is never reached. The start
     * position itself is always queued.
     */
    private static boolean search(Network network, BlockPos from, BlockPos to, ItemKey item) {
        var level = network.level();
        var members = network.positions();
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        queue.add(from);
        seen.add(from);

        // collected on the first antenna reached
        List<BlockPos> antennas = null;

        while (!queue.isEmpty()) {
            var at = queue.poll();
            if (at.equals(to)) return true;

            var state = level.getBlockState(at);
            // A member that is not a NetworkBlock is still matched against `to` but is never
            // expanded.
            if (!(state.getBlock() instanceof NetworkBlock self)) continue;

            var next = new ArrayList<BlockPos>();

            for (var dir : Direction.values()) {
                var n = at.relative(dir);
                if (!members.contains(n) || !self.connectsOn(level, at, state, dir)) continue;

                var other = level.getBlockState(n);
                if (other.getBlock() instanceof NetworkBlock nb && nb.connectsOn(level, n, other, dir.getOpposite()))
                    next.add(n);
            }

            if (level.getBlockEntity(at) instanceof AntennaBlockEntity) {
                // The antenna list is built once per search, on the first antenna polled.
                if (antennas == null) {
                    antennas = new ArrayList<>();
                    for (var a : network.nodesOf(AntennaBlockEntity.class))
                        antennas.add(a.getBlockPos());
                }
                next.addAll(antennas);
            }

            for (var n : next) {
                // Marked seen before the switch check, so a closed switch is rejected once and
                // never tested again.
                if (!seen.add(n)) continue;
                // a closed switch is not a node the route may pass through
                if (level.getBlockEntity(n) instanceof SwitchCableBlockEntity sw && !sw.allows(item)) continue;
                queue.add(n);
            }
        }
        return false;
    }
}
