/*
 * Exposes the fluid tank on the block in front of the bus face to the grid as one fluid storage.
 * Each call to provideFluidStorages looks up the neighbour's fluid capability through a NeoForge
 * BlockCapabilityCache, adapts it to an IFluidHandler, then hands the sink either the bare
 * ExternalFluidStorage or a wrapper that applies mode and filter. Priority, mode and filter edits
 * each mark the host dirty and report a storage layout change, and save/load persist exactly those
 * three settings.
 */
package dev.nexus.core.bus;

import dev.nexus.core.fluid.ExternalFluidStorage;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidFilters;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.AccessMode;
import dev.nexus.core.storage.ItemFilter;
import dev.nexus.core.transfer.Caps;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jetbrains.annotations.Nullable;

/**
 * A storage bus into a fluid tank on its faced side: publishes the tank into the
 * grid and routes insert and extract through it live.
 */
public final class FluidStorageBusLogic implements StorageBusSettings {

    private final BusContext ctx;
    private int priority;
    private AccessMode mode = AccessMode.BOTH;
    private final ItemFilter filter;
    @Nullable
    private BlockCapabilityCache<ResourceHandler<FluidResource>, @Nullable Direction> target;

    public FluidStorageBusLogic(BusContext ctx) {
        this.ctx = ctx;
        // Filter edits change which fluids the published wrapper lets through, so the grid is told
        // the layout changed.
        this.filter = new ItemFilter(() -> {
            ctx.markDirty();
            ctx.storageLayoutChanged();
        });
    }

    @Override public BusContext context() { return ctx; }
    @Override public ItemFilter filter() { return filter; }

    @Override public int priority() { return priority; }
    @Override public AccessMode mode() { return mode; }
    @Override public boolean fluid() { return true; }

    @Override
    public void setPriority(int value) {
        // Clamped to the range -999..999: 1500 is stored as 999, -1500 as -999.
        priority = Math.max(-999, Math.min(999, value));
        ctx.markDirty();
        ctx.storageLayoutChanged();
    }

    @Override
    public void cycleMode() {
        mode = mode.next();
        ctx.markDirty();
        ctx.storageLayoutChanged();
    }

    /**
     * Publishes the attached tank with the bus's mode and filter folded into both
     * directions, so the network only ever routes traffic this bus allows.
     */
    public void provideFluidStorages(Consumer<IFluidStorage> sink) {
        if (!(ctx.level() instanceof ServerLevel server)) {
            return;
        }
        // The neighbour on the bus face; its side touching the bus is face().getOpposite().
        BlockPos pos = ctx.pos().relative(ctx.face());
        // Never pull a foreign grid's own blocks in as one of this grid's tanks.
        if (server.getBlockState(pos).getBlock() instanceof NetworkBlock) {
            return;
        }
        // A new cache is made when none exists or the bus now faces another block or side; its
        // invalidation callback reports a layout change so the grid can re-query storages.
        if (target == null || !target.pos().equals(pos) || target.context() != ctx.face().getOpposite()) {
            target = BlockCapabilityCache.create(
                    Capabilities.Fluid.BLOCK, server, pos, ctx.face().getOpposite(),
                    ctx::isAlive, ctx::storageLayoutChanged);
        }
        // Caps.fluids adapts the resource handler to an IFluidHandler; a null result means the
        // neighbour has no usable fluid capability and nothing is published.
        IFluidHandler handler = Caps.fluids(target.getCapability());
        if (handler == null) {
            return;
        }
        // The identity depends only on the dimension and packed position of the tank, not on
        // priority, mode or filter.
        var storage = new ExternalFluidStorage(handler,
                priority, server.dimension().identifier() + "@fluid@" + pos.asLong());

        // Unfiltered and two-way: the raw storage is published with no wrapper in front of it.
        if (filter.isEmpty() && mode == AccessMode.BOTH) {
            sink.accept(storage);
            return;
        }
        // The wrapper reads this bus's mode and filter on every call, so mode changes take effect
        // without republishing.
        sink.accept(new IFluidStorage() {
            @Override
            public long insert(FluidKey key, long amount, boolean simulate) {
                return mode.canInsert() && FluidFilters.matches(filter, key)
                        ? storage.insert(key, amount, simulate) : 0;
            }

            @Override
            public long extract(FluidKey key, long amount, boolean simulate) {
                return mode.canExtract() && FluidFilters.matches(filter, key)
                        ? storage.extract(key, amount, simulate) : 0;
            }

            @Override
            public void collect(FluidCounter out) {
                // An insert-only bus reports no contents at all to the grid.
                if (!mode.canExtract()) {
                    return;
                }
                // Everything is first gathered into a scratch counter; only fluids matching the
                // filter are copied to the caller's counter.
                var all = new FluidCounter();
                storage.collect(all);
                for (var e : all.entries()) {
                    if (FluidFilters.matches(filter, e.getKey())) {
                        out.add(e.getKey(), e.getLongValue());
                    }
                }
            }

            @Override public int priority() { return storage.priority(); }
            @Override public Object identity() { return storage.identity(); }
        });
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("priority", priority);
        // Mode is saved by ordinal and decoded with AccessMode.byId, so the enum order is part of
        // the save format.
        tag.putInt("mode", mode.ordinal());
        tag.put("filter", filter.save(registries));
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing entries load as priority 0, mode id 0 and an empty filter tag.
        priority = tag.getIntOr("priority", 0);
        mode = AccessMode.byId(tag.getIntOr("mode", 0));
        filter.load(tag.getCompoundOrEmpty("filter"), registries);
    }
}
