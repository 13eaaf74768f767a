// Stand-in for Minecraft's WorldDimensions: only what nexus_systems calls (plain: no world generation).
package net.minecraft.world.level.levelgen;

public record WorldDimensions() {
}
