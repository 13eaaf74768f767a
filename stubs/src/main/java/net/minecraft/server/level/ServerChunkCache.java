// Stand-in for Minecraft's ServerChunkCache: only what nexus_systems calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerChunkCache {
    /**
     * Each cache makes its own default generator here, not the generator configured for the level.
     */
    private final ChunkGenerator generator = new ChunkGenerator();

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
