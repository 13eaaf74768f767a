package dev.nexus.core.grid;

import dev.nexus.blockentity.AntennaBlockEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Discovers and caches {@link Network}s and routes block-change invalidation to them. One per
 * {@link ServerLevel}; reach it via {@link #get} or, from interaction code,
 * {@link #find(Level, BlockPos)}.
 *
 * <p>A block change drops every cached network within neighbour distance, and a chunk change drops
 * every built network that touched that chunk ({@link #onChunkChanged}). Rebuilds are lazy and
 * bounded to {@link #MAX_BLOCKS} blocks.
 */
public final class NetworkManager {

    /**
     * Checked only before each dequeue, so visited can end a few entries above this limit.
     */
    public static final int MAX_BLOCKS = 32768;

    /**
     * Weak keys let an unloaded level's manager be collected; forget removes it explicitly as
     * well.
     */
    private static final Map<ServerLevel, NetworkManager> MANAGERS = new WeakHashMap<>();

    private final ServerLevel level;
    private final Map<BlockPos, Network> index = new HashMap<>();
    private final Set<Network> networks = new HashSet<>();

    private NetworkManager(ServerLevel level) {
        this.level = level;
    }

    public static NetworkManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, NetworkManager::new);
    }

    /** The network a position belongs to, or null if that block isn't part of one / off the server. */
    @Nullable
    public static Network find(@Nullable Level level, BlockPos pos) {
        return level instanceof ServerLevel server ? get(server).getNetwork(pos) : null;
    }

    /** Drop the cache around a position. No-op on the client. Call after any block change. */
    public static void invalidateAt(@Nullable Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            get(server).invalidate(pos);
        }
    }

    static void forget(ServerLevel level) {
        MANAGERS.remove(level);
        WirelessLinks.forget(level);
    }

    @Nullable
    public Network getNetwork(BlockPos pos) {
        Network cached = index.get(pos);
        // A stale or invalidated entry falls through to a fresh build.
        if (cached != null && cached.isValid()) {
            return cached;
        }
        // Positions become keys in visited and index, so a mutable BlockPos would corrupt their
        // hashing.
        return build(pos.immutable());
    }

    /** Drop every cached network the given block could have joined or split. */
    public void invalidate(BlockPos pos) {
        // A block change can join or split the networks on its own position and any face
        // neighbour.
        discard(index.get(pos));
        for (Direction d : Direction.values()) {
            discard(index.get(pos.relative(d)));
        }
    }

    /** Advance per-network per-tick work once per server tick. */
    void tick() {
        // Iterates a copy, since tick work may discard or build networks and change the set.
        for (Network n : List.copyOf(networks)) {
            if (n.isValid()) { // skip networks invalidated earlier in this pass
                n.energy().tick();
            }
        }
    }

    /** A chunk in this level was (un)loaded: drop every built network passing through it. */
    void onChunkChanged(ChunkPos chunk) {
        long key = chunk.pack();
        // Collected first because discard removes from networks, which would break this iteration.
        List<Network> hit = new ArrayList<>();
        for (Network n : networks) {
            if (n.touchesChunk(key)) {
                hit.add(n);
            }
        }
        hit.forEach(this::discard);
    }

    private void discard(@Nullable Network network) {
        // Returns early for null or an already discarded network, so repeated calls are harmless.
        if (network == null || !networks.remove(network)) {
            return;
        }
        network.invalidate();
        for (BlockPos p : network.positions()) {
            // Two-argument remove drops the mapping only while it still points at this network,
            // leaving a newer network's entries intact.
            index.remove(p, network);
        }
    }

    @Nullable
    private Network build(BlockPos origin) {
        // Never loads chunks. An unloaded or non-network origin gives null, and that is not
        // cached.
        if (!level.isLoaded(origin) || !(level.getBlockState(origin).getBlock() instanceof NetworkBlock)) {
            return null;
        }

        Set<BlockPos> visited = new HashSet<>();
        List<BlockEntity> nodes = new ArrayList<>();
        LongOpenHashSet chunks = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        queue.add(origin);
        visited.add(origin);
        while (!queue.isEmpty() && visited.size() < MAX_BLOCKS) {
            BlockPos at = queue.poll();
            chunks.add(ChunkPos.pack(at));
            BlockState state = level.getBlockState(at);
            BlockEntity be = level.getBlockEntity(at);
            if (be != null) {
                nodes.add(be);
            }
            // linked antennas join the walk regardless of distance between them
            if (be instanceof AntennaBlockEntity antenna && antenna.linkActive()) {
                for (BlockPos peer : WirelessLinks.peers(level, antenna.linkKey())) {
                    // A peer must be loaded, active, on the same key and reachable from this
                    // antenna.
                    if (!visited.contains(peer) && level.isLoaded(peer)
                            && level.getBlockEntity(peer) instanceof AntennaBlockEntity other
                            && other.linkActive() && other.linkKey().equals(antenna.linkKey())
                            && antenna.reaches(other)) {
                        visited.add(peer);
                        queue.add(peer);
                    }
                }
            }
            NetworkBlock self = (NetworkBlock) state.getBlock();
            for (Direction dir : Direction.values()) {
                BlockPos next = at.relative(dir);
                // neighbour chunks are remembered too, so loading one rebuilds the network
                chunks.add(ChunkPos.pack(next));
                // isLoaded is checked before reading the neighbour, so the walk stays inside
                // loaded chunks.
                if (visited.contains(next) || !self.connectsOn(level, at, state, dir) || !level.isLoaded(next)) {
                    continue;
                }
                BlockState otherState = level.getBlockState(next);
                // The link needs a matching face on both sides and no veto from either linksWith.
                if (otherState.getBlock() instanceof NetworkBlock other
                        && other.connectsOn(level, next, otherState, dir.getOpposite())
                        && self.linksWith(state, otherState) && other.linksWith(otherState, state)) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }

        // Overlapping networks are discarded first, so each position maps to at most one valid
        // network.
        for (BlockPos p : visited) {
            discard(index.get(p)); // drop cached networks overlapping the new one
        }
        Network network = new Network(level, visited, nodes, chunks);
        networks.add(network);
        for (BlockPos p : visited) {
            index.put(p, network);
        }
        return network;
    }
}
