// Stand-in for Minecraft's PlacedFeature: plain (no world generation); the host keeps one per data file.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
