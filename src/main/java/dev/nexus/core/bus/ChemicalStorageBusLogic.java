/*
 * Exposes the chemical tank on the block in front of the bus face to the grid as one chemical
 * storage. Each call to provideChemicalStorages resolves that tank through a cached ChemicalBridge
 * supplier, then hands the sink either the bare ExternalChemicalStorage or a wrapper that applies
 * mode and filter. Priority, mode and filter edits each mark the host dirty and report a storage
 * layout change, and save/load persist exactly those three settings.
 */
package dev.nexus.core.bus;

import dev.nexus.core.chemical.ChemicalAccess;
import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalFilters;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.chemical.ExternalChemicalStorage;
import dev.nexus.core.chemical.IChemicalStorage;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.AccessMode;
import dev.nexus.core.storage.ItemFilter;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A storage bus into chemical handlers: publishes the attached tank
 * into the grid and routes insert and extract through it live.
 */
public final class ChemicalStorageBusLogic implements StorageBusSettings {

    private final BusContext ctx;
    private int priority;
    private AccessMode mode = AccessMode.BOTH;
    private final ItemFilter filter;
    @Nullable
    private Supplier<@Nullable ChemicalAccess> target;
    @Nullable
    private BlockPos targetPos;
    @Nullable
    private Direction targetSide;

    public ChemicalStorageBusLogic(BusContext ctx) {
        this.ctx = ctx;
        // Filter edits change which keys the published wrapper lets through, so they are reported
        // to the grid just like priority and mode changes.
        this.filter = new ItemFilter(() -> {
            ctx.markDirty();
            ctx.storageLayoutChanged();
        });
    }

    @Override public BusContext context() { return ctx; }
    @Override public ItemFilter filter() { return filter; }

    @Override public int priority() { return priority; }
    @Override public AccessMode mode() { return mode; }
    @Override public boolean chemical() { return true; }

    @Override
    public void setPriority(int value) {
        // Clamped to the range -999..999: 5000 is stored as 999 and -2000 as -999.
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
     * Publishes the attached tank with the bus's mode and filter folded into
     * both directions, checked only against traffic this bus routes.
     */
    public void provideChemicalStorages(Consumer<IChemicalStorage> sink) {
        if (!(ctx.level() instanceof ServerLevel server)) {
            return;
        }
        // The neighbour on the bus face; the side queried below is its face touching the bus.
        BlockPos pos = ctx.pos().relative(ctx.face());
        // Never pull a foreign grid's own blocks in as one of this grid's tanks.
        if (server.getBlockState(pos).getBlock() instanceof NetworkBlock) {
            return;
        }
        Direction side = ctx.face().getOpposite();
        Supplier<@Nullable ChemicalAccess> t = target;
        // Rebuild when nothing is cached yet or when the bus now faces a different block or side;
        // this supplier's invalidation callback reports a layout change to the grid.
        if (t == null || !pos.equals(targetPos) || side != targetSide) {
            t = ChemicalBridge.block(server, pos, side, ctx::isAlive, ctx::storageLayoutChanged);
            target = t;
            targetPos = pos;
            targetSide = side;
        }
        // Null when the neighbour offers no chemical access, in which case nothing is published.
        ChemicalAccess access = t.get();
        if (access == null) {
            return;
        }
        // The identity is built from the dimension and the packed block position only, so it
        // depends on where the tank is and not on this bus's settings.
        var storage = new ExternalChemicalStorage(access, priority,
                server.dimension().identifier() + "@chemical@" + pos.asLong());

        // An unfiltered two-way bus needs no gatekeeping, so the raw storage is published
        // directly.
        if (filter.isEmpty() && mode == AccessMode.BOTH) {
            sink.accept(storage);
            return;
        }
        // The wrapper reads mode and filter from this bus on every call, so a later mode change
        // applies to it without republishing.
        sink.accept(new IChemicalStorage() {
            @Override
            public long insert(ChemicalKey key, long amount, boolean simulate) {
                return mode.canInsert() && ChemicalFilters.matches(filter, key)
                        ? storage.insert(key, amount, simulate) : 0;
            }

            @Override
            public long extract(ChemicalKey key, long amount, boolean simulate) {
                return mode.canExtract() && ChemicalFilters.matches(filter, key)
                        ? storage.extract(key, amount, simulate) : 0;
            }

            @Override
            public void collect(ChemicalCounter out) {
                // With extraction disabled the tank's contents are hidden from the grid entirely,
                // not just blocked from removal.
                if (!mode.canExtract()) {
                    return;
                }
                // Contents go into a scratch counter first so that only filter-matching keys reach
                // the caller's counter.
                var all = new ChemicalCounter();
                storage.collect(all);
                for (var e : all.entries()) {
                    if (ChemicalFilters.matches(filter, e.getKey())) {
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
        // Mode is stored by ordinal and read back through AccessMode.byId, so reordering the enum
        // changes what saved data means.
        tag.putInt("mode", mode.ordinal());
        tag.put("filter", filter.save(registries));
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Absent keys fall back to priority 0, mode id 0 and an empty filter tag.
        priority = tag.getIntOr("priority", 0);
        mode = AccessMode.byId(tag.getIntOr("mode", 0));
        filter.load(tag.getCompoundOrEmpty("filter"), registries);
    }
}
