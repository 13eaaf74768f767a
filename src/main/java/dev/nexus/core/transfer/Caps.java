package dev.nexus.core.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Adapters between the legacy capability interfaces ({@link IItemHandler}, {@link IFluidHandler},
 * {@link IEnergyStorage}) and the transfer handlers ({@link ResourceHandler}, {@link EnergyHandler}),
 * in both directions.
 *
 * <p>Handlers produced by the {@code resource(...)} overloads remember the legacy object they wrap,
 * so converting them back yields that original object instead of a second wrapper.
 */
public final class Caps {

    private Caps() {}

    // ---------------------------------------------------------------------
    // item
    // ---------------------------------------------------------------------

    /** Live, positioned item container - null if absent. */
    public static @Nullable IItemHandler items(Level level, BlockPos pos, @Nullable Direction face) {
        return items(level.getCapability(Capabilities.Item.BLOCK, pos, face));
    }

    /** Item handler over a resolved capability - null-safe. */
    public static @Nullable IItemHandler items(@Nullable ResourceHandler<ItemResource> cap) {
        if (cap == null) return null;
        // A handler made by one of the resource(...) overloads maps back to the exact legacy
        // object it wraps, so a round trip never stacks a view on top of a wrapper. Any other
        // handler gets a fresh ItemView.
        return EXPOSED.get(cap) instanceof IItemHandler link ? link : new ItemView(cap);
    }

    // ---------------------------------------------------------------------
    // fluid
    // ---------------------------------------------------------------------

    public static @Nullable IFluidHandler fluids(Level level, BlockPos pos, @Nullable Direction face) {
        return fluids(level.getCapability(Capabilities.Fluid.BLOCK, pos, face));
    }

    public static @Nullable IFluidHandler fluids(@Nullable ResourceHandler<FluidResource> cap) {
        if (cap == null) return null;
        return EXPOSED.get(cap) instanceof IFluidHandler link ? link : new FluidView(cap);
    }

    // ---------------------------------------------------------------------
    // energy
    // ---------------------------------------------------------------------

    public static @Nullable IEnergyStorage energy(Level level, BlockPos pos, @Nullable Direction face) {
        return energy(level.getCapability(Capabilities.Energy.BLOCK, pos, face));
    }

    public static @Nullable IEnergyStorage energy(@Nullable EnergyHandler cap) {
        if (cap == null) return null;
        return EXPOSED.get(cap) instanceof IEnergyStorage link ? link : new EnergyView(cap);
    }

    /** Energy storage of a stack's item energy capability - null for an empty stack or if absent. */
    public static @Nullable IEnergyStorage energy(ItemStack stack) {
        // An empty stack is answered with null without a capability lookup.
        if (stack.isEmpty()) return null;
        return energy(ItemAccess.forStack(stack).getCapability(Capabilities.Energy.ITEM));
    }

    // ---------------------------------------------------------------------
    // transactions
    // ---------------------------------------------------------------------

    /**
     * Run one move inside its own {@link Transaction} and return how much it moved. The transaction
     * is committed unless {@code simulate} is set; otherwise closing it aborts the move and rolls
     * everything back.
     */
    private static int moving(boolean simulate, ToIntFunction<TransactionContext> move) {
        try (var tx = transaction()) {
            int moved = move.applyAsInt(tx);
            // Committing a nested transaction only hands its changes to the parent. An outer abort
            // still undoes them.
            if (!simulate) tx.commit();
            return moved;
        }
    }

    // =====================================================================
    // Delegating views (transfer handler -> legacy interface). Records holding only the wrapped
    // handler, so two views of the same handler compare equal.
    // =====================================================================

    /** Item view over a generic resource handler. */
    private record ItemView(ResourceHandler<ItemResource> cap) implements IItemHandler {
        @Override public int getSlots() { return cap.size(); }

        @Override public ItemStack getStackInSlot(int slot) {
            ItemResource resource = cap.getResource(slot);
            return resource.isEmpty() ? ItemStack.EMPTY : resource.toStack(cap.getAmountAsInt(slot));
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty()) return ItemStack.EMPTY;
            int moved = moving(simulate,
                    tx -> cap.insert(slot, ItemResource.of(stack), stack.getCount(), tx));
            // The remainder is the unmoved part of the stack. For example, 64 offered with 40
            // moved returns a copy of 24. Full acceptance returns EMPTY.
            return moved >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemResource resource = cap.getResource(slot);
            if (resource.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            // A single ItemStack is returned, so the request is capped at the item's max stack
            // size. For example, asking 100 of an item that stacks to 64 asks 64.
            int ask = Math.min(amount, resource.getMaxStackSize());
            int moved = moving(simulate, tx -> cap.extract(slot, resource, ask, tx));
            return moved <= 0 ? ItemStack.EMPTY : resource.toStack(moved);
        }

        @Override public int getSlotLimit(int slot) {
            // Passing EMPTY asks for the slot's own limit, independent of any item. The reverse
            // adapter answers that case with the raw legacy slot limit.
            return cap.getCapacityAsInt(slot, ItemResource.EMPTY);
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return cap.isValid(slot, ItemResource.of(stack));
        }
    }

    /**
     * Fluid view over a generic resource handler. Filling and draining by fluid go through the
     * handler's slot-less insert/extract; {@code drain(int, ...)} drains the first non-empty tank's fluid.
     */
    private record FluidView(ResourceHandler<FluidResource> cap) implements IFluidHandler {
        @Override public int getTanks() { return cap.size(); }

        @Override public FluidStack getFluidInTank(int tank) {
            FluidResource resource = cap.getResource(tank);
            return resource.isEmpty() ? FluidStack.EMPTY : resource.toStack(cap.getAmountAsInt(tank));
        }

        @Override public int getTankCapacity(int tank) {
            // The capacity is taken for the fluid the tank currently holds. An empty tank passes
            // the empty resource.
            return cap.getCapacityAsInt(tank, cap.getResource(tank));
        }

        @Override public boolean isFluidValid(int tank, FluidStack stack) {
            return cap.isValid(tank, FluidResource.of(stack));
        }

        @Override public int fill(FluidStack resource, FluidAction action) {
            // An empty stack moves nothing, so no transaction is opened.
            if (resource.isEmpty()) return 0;
            return moving(action.simulate(),
                    tx -> cap.insert(FluidResource.of(resource), resource.getAmount(), tx));
        }

        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) return FluidStack.EMPTY;
            FluidResource match = FluidResource.of(resource);
            int moved = moving(action.simulate(), tx -> cap.extract(match, resource.getAmount(), tx));
            return moved <= 0 ? FluidStack.EMPTY : match.toStack(moved);
        }

        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            for (int tank = 0; tank < cap.size(); tank++) {
                FluidResource resource = cap.getResource(tank);
                if (resource.isEmpty() || cap.getAmountAsLong(tank) <= 0) continue;
                // This drains the first non-empty tank's fluid through the slot-less extract, so
                // the amount may come from any tank holding that fluid. A maxDrain of zero or less
                // gives an empty stack, which drain returns as EMPTY.
                return drain(resource.toStack(maxDrain), action);
            }
            return FluidStack.EMPTY;
        }
    }

    /** Energy view over the primitive energy handler - each operation runs in its own transaction. */
    private record EnergyView(EnergyHandler cap) implements IEnergyStorage {
        @Override public int receiveEnergy(int toReceive, boolean simulate) {
            // Zero or negative amounts return 0 before any transaction is opened.
            if (toReceive <= 0) return 0;
            return moving(simulate, tx -> cap.insert(toReceive, tx));
        }

        @Override public int extractEnergy(int toExtract, boolean simulate) {
            if (toExtract <= 0) return 0;
            return moving(simulate, tx -> cap.extract(toExtract, tx));
        }

        @Override public int getEnergyStored() {
            return cap.getAmountAsInt();
        }

        @Override public int getMaxEnergyStored() {
            return cap.getCapacityAsInt();
        }

        // true if a probe accepts energy, or if a store with capacity is already full
        @Override public boolean canReceive() {
            // The probe is simulated, so nothing moves. A full store refuses even 1 unit, so
            // fullness is tested separately.
            return receiveEnergy(1, true) > 0
                    || cap.getCapacityAsLong() > 0 && cap.getAmountAsLong() >= cap.getCapacityAsLong();
        }

        // true if a probe yields energy, or if the store is empty and also refuses energy
        @Override public boolean canExtract() {
            // An empty store cannot yield a probe. It then counts as extractable only if it also
            // refuses energy.
            if (extractEnergy(1, true) > 0) return true;
            return cap.getAmountAsLong() <= 0 && receiveEnergy(1, true) <= 0;
        }
    }

    // =====================================================================
    // Reverse adapters (legacy interface -> transfer handler)
    // =====================================================================

    /**
     * Wrapper -> original. The wrapper is the weak key and the wrapped legacy object the value, so
     * converting a wrapper back returns the exact object it was made from, and an entry expires
     * once its wrapper is no longer referenced.
     */
    private static final Map<Object, Object> EXPOSED = Collections.synchronizedMap(new WeakHashMap<>());

    private static <T> T expose(Object inner, T wrapper) {
        // The wrapper is the weak key. The entry lives only as long as the returned wrapper is
        // reachable, and the legacy object is held as the value.
        EXPOSED.put(wrapper, inner);
        return wrapper;
    }

    /**
     * Emulates rollback for a wrapped handler that has none: every mutation records its inverse,
     * and the inverses are run in reverse order when the transaction they belong to aborts. They
     * are discarded once the root transaction commits. A mutation whose inverse the handler would
     * refuse is only simulated, and made when the root transaction commits.
     */
    private static final class UndoJournal extends SnapshotJournal<Integer> {
        private final List<Runnable> undo = new ArrayList<>();
        private final List<Runnable> later = new ArrayList<>();

        void record(TransactionContext tx, Runnable inverse) {
            // The snapshot must be taken before the add. The mark then equals the undo size before
            // this mutation, and an abort of this transaction pops exactly the inverses it
            // recorded.
            updateSnapshots(tx); // snapshot the undo stack for this transaction before adding to it
            undo.add(inverse);
        }

        /**
         * Holds back a mutation of {@code moved} that could not be undone: {@code action} makes it
         * when the root transaction commits, and an abort of {@code tx} drops it. For example, an
         * insert into a machine input slot, which gives nothing back.
         */
        int defer(TransactionContext tx, int moved, Runnable action) {
            if (moved <= 0) return moved;
            later.add(action);
            record(tx, () -> later.remove(action));
            return moved;
        }

        /**
         * Whether a held-back mutation waits. The handler is then not changed again before the root
         * commit, as every simulation was made without what waits.
         */
        boolean waiting() { return !later.isEmpty(); }

        @Override protected Integer createSnapshot() { return undo.size(); }

        /**
         * Inverses are popped and run newest first, down to the mark. For example, with mark 2 and
         * five entries, entries 4, 3 and 2 run in that order.
         */
        @Override protected void revertToSnapshot(Integer mark) {
            while (undo.size() > mark) undo.remove(undo.size() - 1).run();
        }

        /**
         * Past the root commit nothing can roll back, so the recorded inverses are dropped and the
         * held-back mutations are made.
         */
        @Override protected void onRootCommit(Integer originalState) {
            undo.clear();
            List<Runnable> due = List.copyOf(later);
            later.clear();
            due.forEach(Runnable::run);
        }
    }

    /** {@link IItemHandler} -> generic item handler. */
    public static ResourceHandler<ItemResource> resource(IItemHandler cap) {
        var undo = new UndoJournal();
        // Each call builds a new journal and a new wrapper, so undo history is never shared
        // between wrappers.
        return expose(cap, new ResourceHandler<>() {
            @Override public int size() { return cap.getSlots(); }

            @Override public ItemResource getResource(int slot) {
                return ItemResource.of(cap.getStackInSlot(slot));
            }

            @Override public long getAmountAsLong(int slot) {
                return cap.getStackInSlot(slot).getCount();
            }

            @Override public long getCapacityAsLong(int slot, ItemResource resource) {
                // An item resource is also bounded by its own max stack size. An empty resource
                // asks only for the slot limit.
                return resource.isEmpty()
                        ? cap.getSlotLimit(slot)
                        : Math.min(cap.getSlotLimit(slot), resource.getMaxStackSize());
            }

            @Override public boolean isValid(int slot, ItemResource resource) {
                return cap.isItemValid(slot, resource.toStack());
            }

            @Override public int insert(int slot, ItemResource resource, int amount, TransactionContext tx) {
                if (resource.isEmpty() || amount <= 0 || undo.waiting()) return 0;
                // A slot that gives nothing back, such as a machine input, or an empty one, which
                // can't show it, could not undo the insert: it waits for the root commit.
                if (cap.extractItem(slot, 1, true).isEmpty()) {
                    int moved = amount - cap.insertItem(slot, resource.toStack(amount), true).getCount();
                    return undo.defer(tx, moved, () -> cap.insertItem(slot, resource.toStack(moved), false));
                }
                // Otherwise the legacy insert runs for real at once. The transaction can only be undone
                // through the inverse recorded below. For example, 64 offered and 16 left over
                // means 48 moved, and the inverse extracts 48.
                ItemStack left = cap.insertItem(slot, resource.toStack(amount), false);
                int moved = amount - left.getCount();
                if (moved > 0) undo.record(tx, () -> cap.extractItem(slot, moved, false));
                return moved;
            }

            @Override public int extract(int slot, ItemResource resource, int amount, TransactionContext tx) {
                // Legacy extractItem takes no item filter. Without the match check it would pull
                // whatever sits in the slot, even a different item.
                if (resource.isEmpty() || amount <= 0 || undo.waiting() || !resource.matches(cap.getStackInSlot(slot))) return 0;
                // A slot that takes nothing back, such as a machine output, waits for the root commit.
                if (!cap.insertItem(slot, resource.toStack(1), true).isEmpty()) {
                    int moved = cap.extractItem(slot, amount, true).getCount();
                    return undo.defer(tx, moved, () -> cap.extractItem(slot, moved, false));
                }
                ItemStack got = cap.extractItem(slot, amount, false);
                // The inverse puts back the very stack that was taken out.
                if (!got.isEmpty()) undo.record(tx, () -> cap.insertItem(slot, got, false));
                return got.getCount();
            }
        });
    }

    /** {@link IFluidHandler} -> generic fluid handler. */
    public static ResourceHandler<FluidResource> resource(IFluidHandler cap) {
        var undo = new UndoJournal();
        return expose(cap, new ResourceHandler<>() {
            @Override public int size() { return cap.getTanks(); }

            @Override public FluidResource getResource(int tank) {
                return FluidResource.of(cap.getFluidInTank(tank));
            }

            @Override public long getAmountAsLong(int tank) {
                return cap.getFluidInTank(tank).getAmount();
            }

            @Override public long getCapacityAsLong(int tank, FluidResource resource) {
                // Tank capacity does not depend on the fluid asked about.
                return cap.getTankCapacity(tank);
            }

            @Override public boolean isValid(int tank, FluidResource resource) {
                // The legacy check takes a stack, so one unit of the fluid stands in for the
                // resource.
                return cap.isFluidValid(tank, resource.toStack(1));
            }

            @Override public int insert(int tank, FluidResource resource, int amount, TransactionContext tx) {
                if (resource.isEmpty() || amount <= 0 || undo.waiting()) return 0;
                // A tank that gives nothing back, such as a fuel input, or an empty one waits for
                // the root commit.
                if (cap.drain(resource.toStack(1), IFluidHandler.FluidAction.SIMULATE).isEmpty()) {
                    int filled = cap.fill(resource.toStack(amount), IFluidHandler.FluidAction.SIMULATE);
                    return undo.defer(tx, filled, () -> cap.fill(resource.toStack(filled), IFluidHandler.FluidAction.EXECUTE));
                }
                // Legacy fill has no tank argument, so the tank index is ignored and the legacy
                // handler picks the tank.
                int filled = cap.fill(resource.toStack(amount), IFluidHandler.FluidAction.EXECUTE);
                if (filled > 0) undo.record(tx, () -> cap.drain(resource.toStack(filled), IFluidHandler.FluidAction.EXECUTE));
                return filled;
            }

            @Override public int extract(int tank, FluidResource resource, int amount, TransactionContext tx) {
                if (resource.isEmpty() || amount <= 0 || undo.waiting()) return 0;
                // A tank that takes nothing back, or a full one, waits for the root commit.
                if (cap.fill(resource.toStack(1), IFluidHandler.FluidAction.SIMULATE) <= 0) {
                    int drained = cap.drain(resource.toStack(amount), IFluidHandler.FluidAction.SIMULATE).getAmount();
                    return undo.defer(tx, drained, () -> cap.drain(resource.toStack(drained), IFluidHandler.FluidAction.EXECUTE));
                }
                // Draining by fluid is likewise tank-less. The inverse refills exactly the drained
                // stack.
                FluidStack drained = cap.drain(resource.toStack(amount), IFluidHandler.FluidAction.EXECUTE);
                if (!drained.isEmpty()) undo.record(tx, () -> cap.fill(drained, IFluidHandler.FluidAction.EXECUTE));
                return drained.getAmount();
            }
        });
    }

    /** {@link IEnergyStorage} -> generic energy handler. */
    public static EnergyHandler resource(IEnergyStorage cap) {
        var undo = new UndoJournal();
        return expose(cap, new EnergyHandler() {
            @Override public long getAmountAsLong() { return cap.getEnergyStored(); }

            @Override public long getCapacityAsLong() { return cap.getMaxEnergyStored(); }

            @Override public int insert(int amount, TransactionContext tx) {
                // A store that reports it cannot receive is not asked at all.
                if (amount <= 0 || !cap.canReceive() || undo.waiting()) return 0;
                // A store that refuses extraction could not undo it: it waits for the root commit.
                if (!cap.canExtract()) {
                    int moved = cap.receiveEnergy(amount, true);
                    return undo.defer(tx, moved, () -> cap.receiveEnergy(moved, false));
                }
                int moved = cap.receiveEnergy(amount, false);
                if (moved > 0) undo.record(tx, () -> cap.extractEnergy(moved, false));
                return moved;
            }

            @Override public int extract(int amount, TransactionContext tx) {
                if (amount <= 0 || !cap.canExtract() || undo.waiting()) return 0;
                if (!cap.canReceive()) {
                    int moved = cap.extractEnergy(amount, true);
                    return undo.defer(tx, moved, () -> cap.extractEnergy(moved, false));
                }
                int moved = cap.extractEnergy(amount, false);
                if (moved > 0) undo.record(tx, () -> cap.receiveEnergy(moved, false));
                return moved;
            }
        });
    }

    /**
     * Open a movement transaction, nested under an enclosing one if present and root otherwise.
     * Always pair with try-with-resources: an abort is the rollback.
     */
    public static Transaction transaction() {
        TransactionContext open = Transaction.getCurrentOpenedTransaction();
        // Nesting under the open transaction lets moves made inside a caller's transaction roll
        // back with it.
        return open == null ? Transaction.openRoot() : Transaction.open(open);
    }
}
