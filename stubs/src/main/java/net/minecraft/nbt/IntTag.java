// Stand-in for Minecraft's IntTag: one int value.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    /**
     * Always allocates a new tag; Minecraft's IntTag.valueOf reuses cached instances for small
     * values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
