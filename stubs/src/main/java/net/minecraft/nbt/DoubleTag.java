// Stand-in for Minecraft's DoubleTag: one double value.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    /**
     * Minecraft shares one zero instance; this always allocates.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
