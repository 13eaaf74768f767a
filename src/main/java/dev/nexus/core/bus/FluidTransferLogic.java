package dev.nexus.core.bus;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.fluid.FluidFilters;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.ItemFilter;
import dev.nexus.core.transfer.Caps;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jetbrains.annotations.Nullable;

/**
 * Transfers fluids between the grid and an external tank across a host's face.
 * Hosts call {@link #tick()}; all transfer and upgrade behavior lives here.
 *
 * <p>Amounts are in mB directly (base 1000 mB/op), reusing the
 * {@link UpgradeSlots} card API: speed cards raise the rate via
 * {@link #rate()} and lower the interval, inverter inverts the filter, voiding
 * discards overflow, redstone gates operation. The crafting-mode card is inert
 * for fluid buses.
 */
public final class FluidTransferLogic implements TransferSettings {
    /** Base milli-buckets per operation, scaled by speed cards. */
    public static final int BASE_MB = 1000;

    private final BusContext ctx;
    private final boolean export;
    private final ItemFilter filter; // slot-compatible config filter holding fluid keys
    private final UpgradeSlots upgrades;

    /**
     * Counts down once per tick; an operation runs only when it reaches zero. Starting at 0, the
     * first tick after construction already runs.
     */
    private int cooldown;
    /**
     * Index of the filter key that export tries first. It moves forward one key per attempt.
     */
    private int next;

    private @Nullable BlockCapabilityCache<ResourceHandler<FluidResource>, @Nullable Direction> target;

    public FluidTransferLogic(BusContext ctx, boolean export) {
        this.ctx = ctx;
        this.export = export;
        this.filter = new ItemFilter(ctx::markDirty);
        this.upgrades = new UpgradeSlots(ctx::markDirty, true);
    }

    @Override public BusContext context() { return ctx; }
    @Override public ItemFilter filter() { return filter; }
    @Override public UpgradeSlots upgrades() { return upgrades; }
    @Override public boolean isExport() { return export; }

    /** Crafting-mode is inert for fluid transfer. */
    @Override public boolean craftMissing() { return false; }
    @Override public void toggleCraftMissing() { /* not applicable for fluids */ }

    @Override public boolean fluid() { return true; }

    /** Ticks between operations, scaled by speed. */
    private int interval() { return Math.max(2, 10 - 2 * upgrades.speedCards()); }
    /** Milli-buckets moved per operation, scaled by speed cards. */
    private int rate() { return BASE_MB * (1 + upgrades.speedCards()); }

    private @Nullable IFluidHandler target() {
        if (!(ctx.level() instanceof ServerLevel server)) return null;
        BlockPos pos = ctx.pos().relative(ctx.face());
        // never grab another network block's tank, same guard as items
        if (server.getBlockState(pos).getBlock() instanceof NetworkBlock) return null;
        // The cache is rebuilt when the host's position or facing changes. Otherwise the handler
        // for the old neighbor would be reused.
        if (target == null || !target.pos().equals(pos) || target.context() != ctx.face().getOpposite()) {
            target = BlockCapabilityCache.create(Capabilities.Fluid.BLOCK, server, pos, ctx.face().getOpposite());
        }
        return Caps.fluids(target.getCapability());
    }

    public void tick() {
        // The cooldown is reset before the redstone check, so a blocked bus still waits a full
        // interval before checking again.
        if (--cooldown > 0) return;
        cooldown = interval();
        if (!upgrades.redstoneAllows(ctx.level(), ctx.pos())) return;
        Network network = ctx.network();
        IFluidHandler tank = target();
        if (network == null || tank == null) return;
        if (export) exportTo(network, tank);
        else importFrom(network, tank);
    }

    /** Tank → network, up to one op from the first tank whose fluid passes the filter. */
    private void importFrom(Network network, IFluidHandler tank) {
        for (int t = 0; t < tank.getTanks(); t++) {
            FluidStack inTank = tank.getFluidInTank(t);
            FluidKey key = FluidKey.of(inTank);
            if (key == null || !passes(key)) continue;
            // The request is the smaller of the rate and what the tank holds. With one speed card
            // the rate is 2000 mB, so a tank holding 500 mB is asked for 500 mB.
            FluidStack simulated = tank.drain(key.toStack(Math.min(rate(), inTank.getAmount())), IFluidHandler.FluidAction.SIMULATE);
            if (simulated.isEmpty()) continue;
            long fits = send(network, key, simulated.getAmount(), true);
            boolean voiding = upgrades.voids();
            // Without voiding, a fluid the network can't take is skipped and the next tank is
            // tried.
            if (fits <= 0 && !voiding) continue;
            // voiding: take the amount regardless and discard what doesn't fit
            FluidStack drained = tank.drain(key.toStack(voiding ? simulated.getAmount() : (int) fits), IFluidHandler.FluidAction.EXECUTE);
            long stored = send(network, key, drained.getAmount(), false);
            // Without voiding, whatever the network did not store is poured back into the tank.
            if (stored < drained.getAmount() && !voiding) {
                tank.fill(key.toStack((int) (drained.getAmount() - stored)), IFluidHandler.FluidAction.EXECUTE);
            }
            // One tank per operation, even if that tank gave less than the rate.
            return;
        }
    }

    /** Network → tank, first fillable key of the config order, up to one op. */
    private void exportTo(Network network, IFluidHandler tank) {
        List<FluidKey> keys = FluidFilters.keys(filter);
        // An empty filter exports nothing. Import treats an empty filter as letting every fluid
        // through.
        if (keys.isEmpty()) return;
        // rotate the starting key for fairness
        for (int tries = 0; tries < keys.size(); tries++) {
            // Taking the index modulo the size keeps it in range when the filter has shrunk since
            // the last operation.
            FluidKey key = keys.get(next % keys.size());
            next = (next + 1) % keys.size();
            long available = network.fluids().extract(key, rate(), true);
            if (available <= 0) continue;
            // The cast holds because available is capped at rate().
            int accepted = tank.fill(key.toStack((int) available), IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) continue;
            long taken = network.fluids().extract(key, accepted, false);
            int filled = tank.fill(key.toStack((int) taken), IFluidHandler.FluidAction.EXECUTE);
            // any fluid the tank refused after all goes back (races between sim and exec)
            if (filled < taken) network.fluids().insert(key, taken - filled, false);
            // At most one key is moved per operation.
            return;
        }
    }

    /** Network placement for imported fluid: instruments → storage. */
    private long send(Network network, FluidKey key, long amount, boolean simulate) {
        long direct = Transit.sendFluid(network, ctx, key, amount, simulate);
        // Instruments are offered the fluid first, and only the rest goes to storage. Of 1000 mB,
        // if 300 goes directly, storage is offered the other 700.
        return direct >= amount ? direct : direct + network.fluids().insert(key, amount - direct, simulate);
    }

    // ---- Instrument transit ---------------------------------------------------------------

    public BlockPos targetPos() { return ctx.pos().relative(ctx.face()); }

    /** 0 = cannot host, 1 = hosts without filter, 2 = hosts and the filter passes. */
    public int transitRank(FluidKey key) {
        // Only export buses whose redstone allows it and that face a tank can receive transit.
        if (!export || !upgrades.redstoneAllows(ctx.level(), ctx.pos()) || target() == null) return 0;
        if (FluidFilters.keys(filter).isEmpty()) return 1; // free type: fits any fluid
        return passes(key) ? 2 : 0;
    }

    public long receiveTransit(FluidKey key, long amount, boolean simulate) {
        IFluidHandler tank = target();
        if (tank == null || amount <= 0) return 0;
        // Amounts above the int range are capped, because the tank API takes an int.
        return tank.fill(key.toStack((int) Math.min(amount, Integer.MAX_VALUE)),
                simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
    }

    // ---- Filter / upgrades ----------------------------------------------------------------

    private boolean passes(FluidKey key) {
        // An empty filter lets every fluid through, and the inverter has no effect then.
        if (FluidFilters.keys(filter).isEmpty()) return true;
        // The inverter flips membership: with it, only fluids not listed pass.
        return FluidFilters.keys(filter).contains(key) != upgrades.inverted();
    }

    public void dropUpgrades(Level level, BlockPos pos) {
        // Clears each of the four upgrade slots after dropping it, so the cards are not
        // duplicated.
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
        // An absent upgrades tag leaves the current cards as they are.
        if (tag.contains("upgrades")) NbtBridge.load(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
    }
}
