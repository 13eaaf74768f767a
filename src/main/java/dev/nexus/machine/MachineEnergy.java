package dev.nexus.machine;

import dev.nexus.core.transfer.Caps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** FE buffer that tells its block entity to save whenever the charge changes. */
public final class MachineEnergy extends EnergyStorage {
    private final Runnable changed;

    public MachineEnergy(int capacity, int maxReceive, int maxExtract, Runnable changed) {
        super(capacity, maxReceive, maxExtract);
        this.changed = changed;
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        int r = super.receiveEnergy(amount, simulate);
        // The block entity is flagged for saving only when energy actually moved and the call was
        // not a simulation.
        if (r > 0 && !simulate) changed.run();
        return r;
    }

    @Override
    public int extractEnergy(int amount, boolean simulate) {
        int r = super.extractEnergy(amount, simulate);
        if (r > 0 && !simulate) changed.run();
        return r;
    }

    /** Draws from the buffer directly, bypassing maxExtract; all or nothing. */
    public boolean consume(int amount) {
        // This is all or nothing. Asking for 20 with 19 stored takes nothing and returns false.
        if (energy < amount) return false;
        energy -= amount;
        changed.run();
        return true;
    }

    /** Adds up to `max` FE directly, bypassing maxReceive. Returns what was added. */
    public int produce(int max) {
        // For example, with capacity 20,000, 19,990 stored and max 50, only 10 is added.
        int take = Math.min(capacity - energy, max);
        energy += take;
        if (take > 0) changed.run();
        return take;
    }

    /** Sets the stored energy directly, clamped to the capacity. */
    public void set(int value) { energy = Math.max(0, Math.min(capacity, value)); }

    /** Offers up to perSide FE to each of the six neighbouring energy handlers. */
    public void pushAround(Level level, BlockPos pos, int perSide) {
        if (energy <= 0) return;
        for (Direction d : Direction.values()) {
            IEnergyStorage target = Caps.energy(level, pos.relative(d), d.getOpposite());
            if (target == null || !target.canReceive()) continue;
            // A neighbour is never offered more than is stored.
            int accepted = target.receiveEnergy(Math.min(perSide, energy), false);
            // The min guards against a handler reporting more accepted than it was offered, which
            // would drive energy negative.
            if (accepted > 0) { energy -= Math.min(accepted, energy); changed.run(); }
            if (energy <= 0) return;
        }
    }
}
