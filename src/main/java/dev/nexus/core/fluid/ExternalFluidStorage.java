/*
 * Wraps a NeoForge IFluidHandler as an IFluidStorage. The network's long mB amounts and simulate
 * flags become the handler's int FluidStack calls with SIMULATE or EXECUTE actions. Priority and
 * identity are fixed at construction, and NetworkFluidStorage uses identity to drop duplicates.
 */
package dev.nexus.core.fluid;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * A machine/tank exposing {@code IFluidHandler}, seen as a fluid storage.
 */
public final class ExternalFluidStorage implements IFluidStorage {

    private final IFluidHandler handler;
    private final int priority;
    private final Object identity;

    public ExternalFluidStorage(IFluidHandler handler, int priority, Object identity) {
        this.handler = handler;
        this.priority = priority;
        this.identity = identity;
    }

    private static IFluidHandler.FluidAction action(boolean simulate) {
        return simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
    }

    @Override
    public long insert(FluidKey key, long amount, boolean simulate) {
        // FluidStack holds an int, so requests are clamped. A request for 5,000,000,000 mB becomes
        // one fill of 2,147,483,647, and the caller sees the smaller return as a partial insert.
        return handler.fill(key.toStack((int) Math.min(Integer.MAX_VALUE, amount)), action(simulate));
    }

    @Override
    public long extract(FluidKey key, long amount, boolean simulate) {
        FluidStack got = handler.drain(key.toStack((int) Math.min(Integer.MAX_VALUE, amount)), action(simulate));
        // A drained stack of any other fluid, or an empty one, counts as 0 extracted.
        return key.matches(got) ? got.getAmount() : 0L;
    }

    @Override
    public void collect(FluidCounter out) {
        for (int t = 0; t < handler.getTanks(); t++) {
            FluidStack s = handler.getFluidInTank(t);
            // Empty tanks are skipped because FluidKey.of returns null for them.
            if (!s.isEmpty()) out.add(FluidKey.of(s), s.getAmount());
        }
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public Object identity() {
        return identity;
    }
}
