/*
 * Presents a network's stored items and fluids as NeoForge item and fluid handlers. Reads go
 * through a per-tick snapshot built by refreshItems or refreshFluids, which fixes the order of
 * keys mapped to slots and tanks. Writes call the network's native insert or extract directly, and
 * when they move anything for real they reset the stamp so the next read rebuilds. Every network
 * call runs inside BridgeGuard, and the handler methods return empty or unchanged results while
 * the guard is active, so a handler reached during a snapshot cannot start another one.
 */
package dev.nexus.core.bridge;

import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Read/write handler views over a network: one slot/tank per stored
 * {@link ItemKey}/{@link FluidKey}, plus one empty slot/tank for inserting.
 * Inventories are snapshotted at most once per game tick; insert, extract
 * and drain go straight to the grid.
 */
public final class NetworkExposure {
    /**
     * network is asked on every call and may yield null when no grid is attached; gameTime
     * supplies the tick used as the snapshot stamp.
     */
    public NetworkExposure(Supplier<@Nullable Network> network,
                            LongSupplier gameTime) {
        this.network = network;
        this.gameTime = gameTime;
    }

    private void refreshItems() {
        long now = gameTime.getAsLong();
        // Same tick as the last snapshot keeps it: with itemsAt 100, a call at tick 100 returns at
        // once, while one at 101 rebuilds.
        if (now == itemsAt) return;
        Network n = network.get();
        // With no network an empty snapshot is still stamped, so further calls in the same tick
        // skip the lookup.
        if (n == null) {
            items = new KeyCounter();
            itemKeys = List.of();
            itemsAt = now;
            return;
        }
        // Built under BridgeGuard so these handlers, if the network reaches them while gathering
        // its inventory, report one empty slot instead of recursing.
        items = BridgeGuard.run(() -> n.storage().computeNativeInventory());
        // Key order is frozen here; a slot index means the same key until the next refresh.
        itemKeys = new ArrayList<>(items.keys());
        itemsAt = now;
    }

    private void refreshFluids() {
        long now = gameTime.getAsLong();
        if (now == fluidsAt) return;
        Network n = network.get();
        if (n == null) {
            fluids = new FluidCounter();
            fluidKeys = List.of();
            fluidsAt = now;
            return;
        }
        // Same guarded snapshot as for items, so tank indices stay stable within a tick.
        fluids = BridgeGuard.run(() -> n.fluids().computeNativeInventory());
        fluidKeys = new ArrayList<>(fluids.keys());
        fluidsAt = now;
    }

    private final Supplier<@Nullable Network> network;
    private final LongSupplier gameTime;
    private List<ItemKey> itemKeys = List.of();
    private KeyCounter items = new KeyCounter();
    private List<FluidKey> fluidKeys = List.of();
    private FluidCounter fluids = new FluidCounter();
    /**
     * Long.MIN_VALUE marks a snapshot as stale: the first read rebuilds, and real writes set it
     * again to force a rebuild within the same tick.
     */
    private long itemsAt = Long.MIN_VALUE;
    private long fluidsAt = Long.MIN_VALUE;

    /** The current native item snapshot, refreshed at most once per tick. */
    public KeyCounter nativeItems() {
        refreshItems();
        return items;
    }

    public FluidCounter nativeFluids() {
        refreshFluids();
        return fluids;
    }

    public final IItemHandler itemHandler = new IItemHandler() {
        @Override public int getSlots() {
            // While a bridge callback runs, only the insert slot is reported, so the outer
            // snapshot sees nothing stored here.
            if (BridgeGuard.active()) return 1;
            refreshItems();
            // The slot after the stored keys is the always-empty insert slot: 3 stored keys give 4
            // slots, and slot 3 reads EMPTY.
            return itemKeys.size() + 1;
        }

        @Override public ItemStack getStackInSlot(int slot) {
            if (BridgeGuard.active()) return ItemStack.EMPTY;
            refreshItems();
            if (slot < 0 || slot >= itemKeys.size()) return ItemStack.EMPTY;
            ItemKey key = itemKeys.get(slot);
            // Counts beyond int range are clamped.
            return key.toStack((int) Math.min(Integer.MAX_VALUE, items.get(key)));
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            Network n = network.get();
            // The slot index is ignored; the whole stack is offered to the network.
            if (stack.isEmpty() || n == null || BridgeGuard.active()) return stack;
            ItemKey key = ItemKey.of(stack);
            long in = BridgeGuard.runLong(() -> n.storage().receiveNative(key, stack.getCount(), simulate));
            if (!simulate && in > 0) itemsAt = Long.MIN_VALUE;
            // Returns the remainder: offering 64 when 40 are accepted gives back a stack of 24,
            // and full acceptance gives EMPTY.
            return in >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) in);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            Network n = network.get();
            if (amount <= 0 || n == null || BridgeGuard.active()) return ItemStack.EMPTY;
            refreshItems();
            if (slot < 0 || slot >= itemKeys.size()) return ItemStack.EMPTY;
            ItemKey key = itemKeys.get(slot);
            // Capped at the key's max stack size, so asking 100 of an item that stacks to 64
            // extracts at most 64.
            int want = Math.min(amount, key.maxStackSize());
            long got = BridgeGuard.runLong(() -> n.storage().extractNative(key, want, simulate));
            if (!simulate && got > 0) itemsAt = Long.MIN_VALUE;
            return got <= 0 ? ItemStack.EMPTY : key.toStack((int) got);
        }

        // Unbounded, so callers do not cap inserts by slot size; the network's own receive decides
        // the amount.
        @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    };

    public final IFluidHandler fluidHandler = new IFluidHandler() {
        @Override public int getTanks() {
            if (BridgeGuard.active()) return 1;
            refreshFluids();
            return fluidKeys.size() + 1;
        }

        @Override public FluidStack getFluidInTank(int tank) {
            if (BridgeGuard.active()) return FluidStack.EMPTY;
            refreshFluids();
            if (tank < 0 || tank >= fluidKeys.size()) return FluidStack.EMPTY;
            FluidKey key = fluidKeys.get(tank);
            // Amounts beyond int range are clamped, as for items.
            return key.toStack((int) Math.min(Integer.MAX_VALUE, fluids.get(key)));
        }

        @Override public int getTankCapacity(int tank) { return Integer.MAX_VALUE; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }

        @Override public int fill(FluidStack resource, FluidAction action) {
            Network n = network.get();
            FluidKey key = FluidKey.of(resource);
            // A null key means the resource cannot be keyed, so nothing is filled.
            if (key == null || n == null || BridgeGuard.active()) return 0;
            long in = BridgeGuard.runLong(() -> n.fluids().insertNative(key, resource.getAmount(), action.simulate()));
            if (action.execute() && in > 0) fluidsAt = Long.MIN_VALUE;
            return (int) in;
        }

        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            Network n = network.get();
            FluidKey key = FluidKey.of(resource);
            if (key == null || n == null || BridgeGuard.active()) return FluidStack.EMPTY;
            // Drains the named fluid by key, whichever tank index it occupies in the snapshot.
            long got = BridgeGuard.runLong(() -> n.fluids().extractNative(key, resource.getAmount(), action.simulate()));
            if (action.execute() && got > 0) fluidsAt = Long.MIN_VALUE;
            return got <= 0 ? FluidStack.EMPTY : key.toStack((int) got);
        }

        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            if (BridgeGuard.active()) return FluidStack.EMPTY;
            refreshFluids();
            // Picks the fluid in tank 0 of the snapshot, builds a request of maxDrain for it and
            // hands it to the keyed drain, which does the guarded extract and invalidation.
            return fluidKeys.isEmpty() ? FluidStack.EMPTY : drain(fluidKeys.get(0).toStack(maxDrain), action);
        }
    };

}
