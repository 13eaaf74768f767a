package dev.nexus.core.bus;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.ItemFilter;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.transfer.Caps;
import dev.nexus.core.virtual.VirtualKeys;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

/**
 * Item transfer between the grid and an external inventory across a host's
 * face. Hosts call {@link #tick()}; all transfer, upgrade and crafting
 * behavior lives here.
 */
public final class TransferLogic implements TransferSettings {
    /** Base ticks between operations, scaled by speed. */
    public static final int BASE_INTERVAL = 10;
    /** Base items moved per operation, scaled by speed cards. */
    public static final int BASE_ITEMS = 32;

    private final BusContext ctx;
    private final boolean export;
    private final ItemFilter filter;
    private final UpgradeSlots upgrades;
    private boolean craftMissing; // export only

    private int cooldown;
    /**
     * Index of the candidate that export tries first. It moves forward one candidate per attempt.
     */
    private int next;
    /**
     * Counts export operations, not ticks, between crafting orders.
     */
    private int orderWait;

    private @Nullable BlockCapabilityCache<ResourceHandler<ItemResource>, @Nullable Direction> target;

    public TransferLogic(BusContext ctx, boolean export) {
        this.ctx = ctx;
        this.export = export;
        this.filter = new ItemFilter(ctx::markDirty);
        this.upgrades = new UpgradeSlots(ctx::markDirty, true);
    }

    @Override public BusContext context() { return ctx; }
    @Override public boolean isExport() { return export; }
    @Override public ItemFilter filter() { return filter; }
    @Override public UpgradeSlots upgrades() { return upgrades; }

    @Override public boolean craftMissing() { return craftMissing; }
    @Override public void toggleCraftMissing() { craftMissing = !craftMissing; ctx.markDirty(); }

    /** Ticks between operations, scaled by speed. */
    public int interval() { return Math.max(2, BASE_INTERVAL - 2 * upgrades.speedCards()); }
    /** Items moved per operation, scaled by speed cards. */
    public int itemsPerOperation() { return BASE_ITEMS * (1 + upgrades.speedCards()); }

    private @Nullable IItemHandler target() {
        if (!(ctx.level() instanceof ServerLevel server)) return null;
        BlockPos pos = ctx.pos().relative(ctx.face());
        // never target another network block's inventory
        if (server.getBlockState(pos).getBlock() instanceof NetworkBlock) return null;
        if (target == null || !target.pos().equals(pos) || target.context() != ctx.face().getOpposite()) {
            target = BlockCapabilityCache.create(Capabilities.Item.BLOCK, server, pos, ctx.face().getOpposite());
        }
        return Caps.items(target.getCapability());
    }

    /** Tries to move items once per interval, when redstone allows. */
    public void tick() {
        // The cooldown is reset before the redstone check, so a blocked bus still waits a full
        // interval.
        if (--cooldown > 0) return;
        cooldown = interval();
        if (!upgrades.redstoneAllows(ctx.level(), ctx.pos())) return;
        Network network = ctx.network();
        IItemHandler handler = target();
        if (network == null || handler == null) return;
        if (export) exportTo(network, handler);
        else importFrom(network, handler);
    }

    /** Attached inventory → network, up to one operation of items. */
    private void importFrom(Network network, IItemHandler handler) {
        // The budget is shared across slots. With one speed card it is 64, and those 64 items may
        // come from several slots.
        int budget = itemsPerOperation();
        for (int slot = 0; slot < handler.getSlots() && budget > 0; slot++) {
            ItemStack there = handler.getStackInSlot(slot);
            if (there.isEmpty()) continue;
            ItemKey key = ItemKey.of(there);
            if (!passes(key)) continue;
            ItemStack simulated = handler.extractItem(slot, Math.min(budget, there.getCount()), true);
            // Skips the slot if the handler returns a different item from the one it reported.
            if (simulated.isEmpty() || !key.matches(simulated)) continue;
            long fits = send(network, key, simulated.getCount(), true);
            boolean voiding = upgrades.voids();
            if (fits <= 0 && !voiding) continue;
            // voiding: take the item regardless and discard what doesn't fit
            ItemStack taken = handler.extractItem(slot, voiding ? simulated.getCount() : (int) fits, false);
            if (taken.isEmpty()) continue;
            long stored = send(network, key, taken.getCount(), false);
            // When voiding, the whole amount taken counts against the budget. Otherwise only what
            // was stored counts, because the rest goes back.
            budget -= voiding ? taken.getCount() : (int) stored;
            if (stored < taken.getCount() && !voiding) {
                // the network absorbed less than the simulation promised: what
                // it didn't take goes back into the machine, or is dropped
                // above the host if that fails too
                ItemStack rest = ItemHandlerHelper
                        .insertItemStacked(handler, taken.copyWithCount(taken.getCount() - (int) stored), false);
                // Items that fit neither the network nor the machine are dropped one block above
                // the host.
                Level level = ctx.level();
                if (!rest.isEmpty() && level != null) {
                    Containers.dropItemStack(level, ctx.pos().getX(), ctx.pos().getY() + 1,
                            ctx.pos().getZ(), rest);
                }
            }
        }
    }

    /**
     * Imported items go to a crafting return claim first, then to instruments
     * via {@code Transit}, then into the storages this host reaches.
     */
    private long send(Network network, ItemKey key, long amount, boolean simulate) {
        long claimed = network.crafting().claimReturn(key, amount, simulate);
        // A pending crafting return claim is served first. Transit is skipped when the claim takes
        // everything.
        long direct = claimed >= amount ? 0 : Transit.sendItems(network, ctx, key, amount - claimed, simulate);
        long rest = amount - claimed - direct;
        // For 64 items with 10 claimed and 20 sent directly, the remaining 34 are offered only to
        // the storages this host reaches.
        return rest <= 0 ? amount : claimed + direct
                + network.storage().insert(key, rest, simulate, Transit.storagesReached(network, ctx.pos(), key));
    }

    // ---- Instrument transit ---------------------------------------------------------------

    /** The block this host faces. */
    public BlockPos targetPos() { return ctx.pos().relative(ctx.face()); }

    /**
     * Could this export host hand {@code key} downstream? 0 = cannot host
     * (no target, redstone, import-only), 1 = hosts without filter,
     * 2 = hosts and the filter passes.
     */
    public int transitRank(ItemKey key) {
        if (!export || !upgrades.redstoneAllows(ctx.level(), ctx.pos())) return 0;
        if (target() == null) return 0;
        if (filter.isEmpty()) return 1; // free type: fits any item
        return passes(key) ? 2 : 0;
    }

    /** Accepts an instrument hand-off into the attached machine; see {@code Transit}. */
    public long receiveTransit(ItemKey key, long amount, boolean simulate) {
        IItemHandler handler = target();
        if (handler == null || amount <= 0) return 0;
        // Amounts above the int range are capped to fit an ItemStack count.
        int n = (int) Math.min(amount, Integer.MAX_VALUE);
        ItemStack left = ItemHandlerHelper.insertItemStacked(handler, key.toStack(n), simulate);
        return n - left.getCount();
    }

    /**
     * Network → attached machine: moves up to one operation of the first
     * candidate the machine accepts. A candidate missing from storage is
     * ordered from crafting when craft-missing is on (throttled).
     */
    private void exportTo(Network network, IItemHandler handler) {
        // Decremented once per export operation, so an order blocks further orders for ten
        // operations.
        if (orderWait > 0) orderWait--;
        List<ItemKey> candidates = exportCandidates(network);
        // rotate the starting key per op for fairness
        for (int tries = 0; tries < candidates.size(); tries++) {
            // In plain mode the list always has nine entries, some of them null. The max guards
            // against a modulo by zero on an empty list.
            int index = next % Math.max(1, candidates.size());
            next = (next + 1) % Math.max(1, candidates.size());
            ItemKey key = candidates.get(index);
            // A null entry is an empty filter slot.
            if (key == null) continue;
            // At most one stack per operation. For an item that stacks to 16, the base rate of 32
            // becomes 16.
            int amount = Math.min(itemsPerOperation(), key.maxStackSize());
            // storages this host may draw from
            Predicate<BlockPos> reaches = Transit.storagesReached(network, ctx.pos(), key);
            long available = network.storage().extract(key, amount, true, reaches);
            if (available <= 0) {
                // order only when the key is missing from the whole network
                if ((reaches == null || network.storage().extract(key, amount, true) <= 0)
                        && craftMissing && orderWait == 0 && !network.crafting().isCrafting(key)
                        && !network.crafting().patternsFor(key).isEmpty()) {
                    network.crafting().submit(key, key.maxStackSize(), null);
                    // Ten export operations must pass before another order.
                    orderWait = 10;
                }
                continue;
            }
            ItemStack rest = ItemHandlerHelper
                    .insertItemStacked(handler, key.toStack((int) available), true);
            // Only the amount the machine accepted in simulation is extracted.
            int accepted = (int) available - rest.getCount();
            if (accepted > 0) {
                long taken = network.storage().extract(key, accepted, false, reaches);
                ItemStack left = ItemHandlerHelper
                        .insertItemStacked(handler, key.toStack((int) taken), false);
                // Anything the machine refused on the real insert goes back into the reachable
                // storages.
                if (!left.isEmpty()) network.storage().insert(key, left.getCount(), false, reaches);
                // At most one key is moved per operation.
                return;
            }
        }
    }

    /**
     * The ordered list of keys this host exports: the filter slots (empty slots
     * as null) in plain mode, otherwise up to 64 non-virtual network keys that
     * pass the filter.
     */
    private List<ItemKey> exportCandidates(Network network) {
        List<ItemKey> out = new ArrayList<>();
        // Without fuzzy or inverter cards, only the nine filter slots are exported, in order. An
        // empty filter therefore exports nothing.
        if (!upgrades.fuzzy() && !upgrades.inverted()) {
            for (int i = 0; i < 9; i++) out.add(filter.keyAt(i));
            return out;
        }
        // passes() is true for an empty filter, so without this return an inverted empty filter
        // would export every key.
        if (upgrades.inverted() && filter.isEmpty()) return out;
        for (Object2LongMap.Entry<ItemKey> e : network.storage().cachedInventory(ctx.level().getGameTime()).entries()) {
            ItemKey k = e.getKey();
            if (!VirtualKeys.isVirtual(k) && passes(k)) out.add(k);
            // At most 64 candidates per operation.
            if (out.size() >= 64) break;
        }
        return out;
    }

    // ---- Filter / upgrades ----------------------------------------------------------------

    /**
     * An empty filter allows everything; otherwise the item must be listed
     * (or, with the fuzzy card, of a listed item type), and the inverter card
     * flips that.
     */
    private boolean passes(ItemKey key) {
        if (filter.isEmpty()) return true;
        boolean listed = false;
        for (int i = 0; i < 9 && !listed; i++) {
            var f = filter.container().getItem(i);
            // With the fuzzy card only the item type has to match. Otherwise key.matches decides.
            listed = !f.isEmpty() && (upgrades.fuzzy() ? f.is(key.item()) : key.matches(f));
        }
        return listed != upgrades.inverted();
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
        tag.putBoolean("craftMissing", craftMissing);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        filter.load(tag.getCompoundOrEmpty("filter"), registries);
        if (tag.contains("upgrades")) NbtBridge.load(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
        // Saves without the flag load with craft-missing off.
        craftMissing = tag.getBooleanOr("craftMissing", false);
    }
}
