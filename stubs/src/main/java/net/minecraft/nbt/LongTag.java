// Stand-in for Minecraft's LongTag: one long value.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    /**
     * Always allocates a new tag; Minecraft's LongTag.valueOf reuses cached instances for small
     * values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
