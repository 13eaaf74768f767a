package dev.nexus.core.fluid;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The network's fluid capability, exposed as a single tank.
 *
 * <p>Fill accepts any fluid. If {@code only} is set, the tank shows and drains
 * only that fluid; otherwise it shows nothing and drains only by named fluid.
 */
public final class NetworkFluidHandler implements IFluidHandler {

    private final NetworkFluidStorage storage;
    /** The fluid this handler is restricted to, or {@code null} for none. */
    @Nullable
    private final FluidKey only;

    public NetworkFluidHandler(NetworkFluidStorage storage, @Nullable FluidKey only) {
        this.storage = storage;
        this.only = only;
    }

    @Override
    public int getTanks() {
        // There is always exactly one tank, so the tank index is ignored throughout.
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        if (only == null) return FluidStack.EMPTY;
        // Report the total amount of the fluid, clamped into the `int`
        // FluidStack the interface is fixed to.
        long amount = storage.extract(only, Integer.MAX_VALUE, true);
        return only.toStack((int) Math.min(Integer.MAX_VALUE, amount));
    }

    @Override
    public int getTankCapacity(int tank) {
        // The capacity is fixed. What fill actually accepts depends on the network's storages.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    /**
     * An empty resource yields a null key, which insert answers with 0.
     */
    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Never more than the requested int amount is inserted, so the cast is safe.
        return (int) storage.insert(FluidKey.of(resource), resource.getAmount(), action.simulate());
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        FluidKey key = FluidKey.of(resource);
        // An empty request drains nothing.
        if (key == null) return FluidStack.EMPTY;

        // When a fluid is set, only that fluid drains; anything else is rejected.
        if (only != null && !only.equals(key)) return FluidStack.EMPTY;

        long got = storage.extract(key, resource.getAmount(), action.simulate());
        // got never exceeds the requested int amount, so the cast fits.
        return got <= 0
            ? FluidStack.EMPTY
            : key.toStack((int) got);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        // Without a fixed fluid there is nothing to choose, so drain by amount returns empty.
        if (only == null) return FluidStack.EMPTY;
        // Delegating keeps the same restriction and clamping as drain by resource.
        return drain(only.toStack(maxDrain), action);
    }
}
