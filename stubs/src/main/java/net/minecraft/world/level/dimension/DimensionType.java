// Stand-in for Minecraft's DimensionType: only what nexus_systems calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false);
    public static final DimensionType NETHER = new DimensionType(false, true);
}
