// Stand-in for Minecraft's ChunkGenerator: plain (no world generation).
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
