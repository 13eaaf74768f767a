package dev.nexus.menu;

/**
 * Carries a 64 bit value through four 16 bit ContainerData slots.
 *
 * <p>Vanilla ContainerData slots hold shorts, which is plenty for a count and not at all
 * enough for a stored amount. Each long therefore takes four consecutive slots, low
 * word first.
 */
public final class LongData implements net.minecraft.world.inventory.ContainerData {

    /**
     * Long n occupies parts[4n] to parts[4n+3], low word first.
     */
    private final short[] parts;

    public LongData(int longs) {
        this.parts = new short[longs * 4];
    }

    /** Stores a long, spreading it over four slots. */
    public void setLong(int index, long value) {
        for (int i = 0; i < 4; i++) {
            parts[index * 4 + i] = (short) (value >>> (16 * i));
        }
    }

    /** Reads a long back. */
    public long getLong(int index) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            // The mask undoes the sign extension of each short. A part of -1 adds 0xFFFF, not all
            // ones.
            v |= ((long) parts[index * 4 + i] & 0xFFFFL) << (16 * i);
        }
        return v;
    }

    @Override
    public int get(int slot) {
        // Returns the sign-extended short, so 32768 to 65535 come back negative. getLong masks
        // this off.
        return parts[slot];
    }

    @Override
    public void set(int slot, int value) {
        parts[slot] = (short) value;
    }

    @Override
    public int getCount() {
        return parts.length;
    }
}
