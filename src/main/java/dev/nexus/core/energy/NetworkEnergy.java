package dev.nexus.core.energy;

import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.core.grid.Network;

import java.util.List;
import java.util.Locale;

/**
 * FE storage of a network: its energy cells plus a small internal buffer.
 */
public final class NetworkEnergy {

    /**
     * Capacity of the internal buffer in FE.
     */
    public static final long BUFFER = 10_000;

    private final Network network;
    private long buffer;
    private long receivedAcc;
    private long inputPerTick;
    private int inputCooldown;

    public NetworkEnergy(Network network) {
        this.network = network;
    }

    private List<EnergyCellBlockEntity> cells() {
        return network.nodesOf(EnergyCellBlockEntity.class);
    }

    /**
     * Whether the network has a creative cell.
     */
    public boolean hasCreativeCell() {
        for (EnergyCellBlockEntity cell : cells()) if (cell.isCreative()) return true;
        return false;
    }

    /**
     * Stored FE of the buffer and the cells.
     */
    public long stored() {
        long total = buffer;
        for (EnergyCellBlockEntity cell : cells()) {
            // A creative cell ends the sum at Long.MAX_VALUE / 4. This leaves headroom so callers
            // adding to it don't overflow, and it is above the Long.MAX_VALUE / 8 threshold where
            // format shows "∞".
            if (cell.isCreative()) return Long.MAX_VALUE / 4; // unlimited

            total += cell.stored();
        }
        return total;
    }

    /**
     * Total capacity (the buffer plus the cells).
     */
    public long capacity() {
        long total = BUFFER;

        for (EnergyCellBlockEntity cell : cells()) {
            if (cell.isCreative()) return Long.MAX_VALUE / 4; // unlimited

            total += cell.capacity();
        }
        return total;
    }

    /**
     * Inserts into the cells first, the rest into the buffer. Returns the amount accepted.
     */
    public long insert(long amount, boolean simulate) {
        if (amount <= 0) return 0;

        long left = amount;
        for (EnergyCellBlockEntity cell : cells()) {
            if (left <= 0) break;

            left -= cell.insert(left, simulate);
        }

        // BUFFER - buffer is the free space, which keeps buffer between 0 and BUFFER.
        long room = Math.min(left, BUFFER - buffer);
        if (room > 0) {
            if (!simulate) buffer += room;

            left -= room;
        }
        long accepted = amount - left;
        // Only real inserts count towards the input rate; simulated ones don't.
        if (!simulate) receivedAcc += accepted;
        return accepted;
    }

    /**
     * Extracts energy from the network: first the buffer, then the cells.
     */
    public long extract(long amount, boolean simulate) {
        if (amount <= 0) return 0;

        long left = amount;
        long fromBuffer = Math.min(left, buffer);
        if (!simulate) buffer -= fromBuffer;

        left -= fromBuffer;

        for (EnergyCellBlockEntity cell : cells()) {
            if (left <= 0) break;

            left -= cell.extract(left, simulate);
        }
        return amount - left;
    }

    /**
     * Average FE received per tick over the last 20 ticks.
     */
    public long inputPerTick() {
        return inputPerTick;
    }

    /**
     * Called every tick; updates the input rate every 20 ticks.
     */
    public void tick() {
        // inputCooldown starts at 0, so the first tick already updates the rate. For example,
        // 40,000 FE received over 20 ticks gives 2,000 per tick.
        if (--inputCooldown <= 0) {
            inputCooldown = 20;
            inputPerTick = receivedAcc / 20;
            receivedAcc = 0;
        }
    }

    /**
     * Formats an FE amount with K/M/G/T suffixes.
     */
    public static String format(long fe) {
        if (fe >= Long.MAX_VALUE / 8) return "∞";
        // Below 10,000 the value is shown exactly, so 9999 stays "9999" but 10,000 becomes "10K".
        if (fe < 10_000) return Long.toString(fe);
        String[] units = {"K", "M", "G", "T"};
        double v = fe;
        int u = -1;
        // The suffix is capped at T, so larger values stay in T, such as "5000T". For example,
        // 1,234,567 becomes 1.23 M, shown as "1.2M", and 150,000 becomes "150K".
        while (v >= 1000 && u < units.length - 1) {
            v /= 1000;
            u++;
        }
        String s = v >= 100 ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.1f", v);
        // This drops a trailing ".0", so 10.0 K is shown as "10K".
        return s.replace(".0", "") + units[u];
    }
}
