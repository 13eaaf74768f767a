package dev.nexus.core.bus;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.chemical.ChemicalAccess;
import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalFilters;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.ItemFilter;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One chemical transfer bus face: moves chemicals between an attached tank and the grid.
 * Export pushes one filtered chemical per interval. Import pulls the first chemical
 * present that passes the filter. Speed cards raise the rate.
 */
public final class ChemicalTransferLogic implements TransferSettings {

    /** The base per-interval transfer rate, in millibuckets. */
    public static final int BASE_MB = 4000;

    private final BusContext ctx;
    private final boolean export;
    private final ItemFilter filter;
    private final UpgradeSlots upgrades;
    /**
     * Starts at 0, so the first tick after creation or load moves at once. Neither this nor the
     * rotation index is saved.
     */
    private int cooldown;
    /**
     * The round-robin position in the filter's keys, kept across moves so export rotates between
     * chemicals.
     */
    private int next;
    @Nullable
    private Supplier<@Nullable ChemicalAccess> target;
    @Nullable
    private BlockPos targetPos;
    @Nullable
    private Direction targetSide;

    public ChemicalTransferLogic(BusContext ctx, boolean export) {
        this.ctx = ctx;
        this.export = export;
        this.filter = new ItemFilter(ctx::markDirty);
        this.upgrades = new UpgradeSlots(ctx::markDirty, true);
    }

    @Override public BusContext context() { return ctx; }
    @Override public ItemFilter filter() { return filter; }
    @Override public UpgradeSlots upgrades() { return upgrades; }
    @Override public boolean isExport() { return export; }
    @Override public boolean craftMissing() { return false; }
    @Override public void toggleCraftMissing() { }
    @Override public boolean chemical() { return true; }

    /** Ticks between moves: one every ten, less two for every speed card, never below one in two. */
    private int interval() {
        // For example, 0 cards give 10 ticks, 3 cards give 4, and 4 or more cards stay at 2.
        return Math.max(2, 10 - 2 * upgrades.speedCards());
    }

    /** Millibuckets moved per turn: the base rate times one plus the number of speed cards. */
    private long rate() {
        // The cast comes before the multiply. For example, 2 cards give 4000 × 3 = 12000 mB.
        return (long) BASE_MB * (1 + upgrades.speedCards());
    }

    /** Resolves the attached tank on the block this bus faces. */
    @Nullable
    private ChemicalAccess target() {
        if (!(ctx.level() instanceof ServerLevel server)) {
            return null;
        }
        BlockPos pos = ctx.pos().relative(ctx.face());
        // Never treat a foreign grid's own blocks as the tank this bus faces.
        if (server.getBlockState(pos).getBlock() instanceof NetworkBlock) {
            return null;
        }
        Direction side = ctx.face().getOpposite();
        Supplier<@Nullable ChemicalAccess> t = target;
        if (t == null || !pos.equals(targetPos) || side != targetSide) {
            // A transfer bus publishes no storage, so an invalidated tank has no grid layout to
            // refresh.
            t = ChemicalBridge.block(server, pos, side, ctx::isAlive, () -> { });
            target = t;
            targetPos = pos;
            targetSide = side;
        }
        return t.get();
    }

    /** One move per interval. */
    public void tick() {
        // Pre-decrement: a cooldown of 0 or less acts on this tick.
        if (--cooldown > 0) {
            return;
        }
        // Reset before the redstone, grid and tank checks, so a blocked tick still waits a full
        // interval.
        cooldown = interval();
        if (!upgrades.redstoneAllows(ctx.level(), ctx.pos())) {
            return;
        }
        var network = ctx.network();
        if (network == null) {
            return;
        }
        ChemicalAccess tank = target();
        if (tank == null) {
            return;
        }
        if (export) {
            exportTo(network, tank);
        } else {
            importFrom(network, tank);
        }
    }

    private void importFrom(Network network, ChemicalAccess tank) {
        var inside = new ChemicalCounter();
        tank.collect(inside);
        for (var e : inside.entries()) {
            ChemicalKey key = e.getKey();
            if (!passes(key)) {
                continue;
            }
            // The simulated pull is capped at both the rate and the amount actually present.
            long can = tank.extract(key, Math.min(rate(), e.getLongValue()), true);
            if (can <= 0) {
                continue;
            }
            long fits = send(network, key, can, true);
            // A void card pulls the full amount even when the grid has no room, and the overflow
            // is lost.
            boolean voiding = upgrades.voids();
            if (fits <= 0 && !voiding) {
                continue;
            }
            // Without voiding, only what the simulated send accepted is pulled, so normally
            // nothing needs returning.
            long taken = tank.extract(key, voiding ? can : fits, false);
            long stored = send(network, key, taken, false);
            if (stored < taken && !voiding) {
                // Whatever the grid refused on the real send goes back into the tank.
                tank.insert(key, taken - stored, false);
            }
            // At most one chemical moves per turn: the first key that moves anything ends it.
            return;
        }
    }

    private void exportTo(Network network, ChemicalAccess tank) {
        List<ChemicalKey> keys = ChemicalFilters.keys(filter);
        // Export needs explicit filter keys; an empty filter exports nothing.
        if (keys.isEmpty()) {
            return;
        }
        // Each key is tried at most once per turn. The index advances even past skipped keys.
        for (int tries = 0; tries < keys.size(); tries++) {
            // The modulo guards against the filter having shrunk since the last turn.
            ChemicalKey key = keys.get(next % keys.size());
            next = (next + 1) % keys.size();
            long available = network.chemicals().extract(key, rate(), true);
            if (available <= 0) {
                continue;
            }
            long accepted = tank.insert(key, available, true);
            if (accepted <= 0) {
                continue;
            }
            long taken = network.chemicals().extract(key, accepted, false);
            long filled = tank.insert(key, taken, false);
            if (filled < taken) {
                // Whatever the tank refused goes back into the grid.
                network.chemicals().insert(key, taken - filled, false);
            }
            return;
        }
    }

    /** Sends a chemical: out another transit bus first, otherwise into the grid's storage. */
    private long send(Network network, ChemicalKey key, long amount, boolean simulate) {
        long direct = Transit.sendChemical(network, ctx, key, amount, simulate);
        // Transit buses get first claim and the grid takes the rest. For example, with 4000 mB
        // where transits take 1000, 3000 is offered to the grid.
        return direct >= amount ? direct : direct + network.chemicals().insert(key, amount - direct, simulate);
    }

    /** The block this bus is aimed at, which a matching transit may feed. */
    public BlockPos targetPos() {
        return ctx.pos().relative(ctx.face());
    }

    /**
     * How well this bus suits a chemical from a transit: 2 for a filter match,
     * 1 with an empty filter, 0 when it cannot take it.
     */
    public int transitRank(ChemicalKey key) {
        // Import buses, buses blocked by redstone and buses with no tank never take transit
        // traffic.
        if (!export || !upgrades.redstoneAllows(ctx.level(), ctx.pos()) || target() == null) {
            return 0;
        }
        // An empty filter ranks below a match, so a bus filtered for the chemical wins over a
        // catch-all.
        if (ChemicalFilters.keys(filter).isEmpty()) {
            return 1;
        }
        return passes(key) ? 2 : 0;
    }

    /** Accepts a chemical a transit routes through, by forwarding it into the handler. */
    public long receiveTransit(ChemicalKey key, long amount, boolean simulate) {
        var tank = target();
        return tank == null || amount <= 0 ? 0 : tank.insert(key, amount, simulate);
    }

    private boolean passes(ChemicalKey key) {
        if (ChemicalFilters.keys(filter).isEmpty()) {
            return true;
        }
        // An inverter card flips the match. An empty filter passes everything, with or without
        // inversion.
        return ChemicalFilters.keys(filter).contains(key) != upgrades.inverted();
    }

    public void dropUpgrades(Level level, BlockPos pos) {
        // Each of the four slots is cleared after dropping, so the same stacks cannot drop twice.
        for (int i = 0; i < 4; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgrades.getStackInSlot(i));
            upgrades.setStackInSlot(i, ItemStack.EMPTY);
        }
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("filter", filter.save(registries));
        tag.put("upgrades", NbtBridge.save(upgrades, registries));
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        filter.load(tag.getCompoundOrEmpty("filter"), registries);
        // Without a saved upgrades tag, the current slot contents are left as they are.
        if (tag.contains("upgrades")) {
            NbtBridge.load(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
        }
    }
}
