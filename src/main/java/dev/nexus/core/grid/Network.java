/*
 * Holds one immutable snapshot of a connected set of block positions, their block entities and the
 * chunks touched while building it, plus the storage, crafting, fluid, chemical and energy
 * services tied to that snapshot. NetworkManager builds it through the package-private constructor
 * and calls invalidate when it discards the network. After that, isValid returns false and
 * NetworkManager builds a fresh network for any lookup.
 */
package dev.nexus.core.grid;

import dev.nexus.core.chemical.NetworkChemicalStorage;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.energy.NetworkEnergy;
import dev.nexus.core.fluid.NetworkFluidStorage;
import dev.nexus.core.storage.NetworkStorage;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One connected mesh of network blocks and the services layered on top of it.
 * Rebuilt when blocks disappear (see {@link NetworkManager}); never mutated from
 * the outside.
 */
public final class Network {

    private final ServerLevel level;
    private final Set<BlockPos> positions;
    private final List<BlockEntity> nodes;
    /**
     * Packed chunk coordinates. The builder also adds each neighbour position's chunk, so this can
     * include chunks that hold no member block.
     */
    private final LongSet chunks;

    /**
     * These services receive this network during field initialisation, before the constructor body
     * assigns level, positions and nodes, so their constructors see those fields still null.
     */
    private final NetworkStorage storage = new NetworkStorage(this);
    private final CraftingService crafting = new CraftingService(this);
    private final NetworkFluidStorage fluids = new NetworkFluidStorage(this);
    private final NetworkChemicalStorage chemicals = new NetworkChemicalStorage(this);
    private final NetworkEnergy energy = new NetworkEnergy(this);

    /**
     * Starts true and only invalidate clears it, so a discarded network never becomes valid again.
     */
    private boolean valid = true;

    Network(ServerLevel level, Set<BlockPos> positions, List<BlockEntity> nodes, LongSet chunks) {
        this.level = level;
        // The copies are unmodifiable and detached from the builder's collections, and the copy
        // calls throw on null elements.
        this.positions = Set.copyOf(positions);
        this.nodes = List.copyOf(nodes);
        this.chunks = new LongOpenHashSet(chunks);
    }

    public ServerLevel level() {
        return level;
    }

    public Set<BlockPos> positions() {
        return positions;
    }

    public List<BlockEntity> nodes() {
        return nodes;
    }

    public NetworkStorage storage() {
        return storage;
    }

    public CraftingService crafting() {
        return crafting;
    }

    public NetworkFluidStorage fluids() {
        return fluids;
    }

    public NetworkEnergy energy() {
        return energy;
    }

    public NetworkChemicalStorage chemicals() {
        return chemicals;
    }

    public boolean isValid() {
        return valid;
    }

    boolean touchesChunk(long chunk) {
        return chunks.contains(chunk);
    }

    /**
     * Every chunk the grid passed through while being built, loaded or not.
     */
    public LongSet memberChunks() {
        // Returns a fresh copy, so callers cannot change the set that touchesChunk checks.
        return new LongOpenHashSet(chunks);
    }

    void invalidate() {
        valid = false;
    }

    /**
     * All member nodes of the given block-entity type that have not been removed.
     */
    public <T> List<T> nodesOf(Class<T> type) {
        // The node list is fixed at build time, so entities removed since then are filtered out
        // here rather than dropped from the list.
        List<T> out = new ArrayList<>();
        for (BlockEntity be : nodes) {
            if (!be.isRemoved() && type.isInstance(be)) {
                out.add(type.cast(be));
            }
        }
        return out;
    }
}
