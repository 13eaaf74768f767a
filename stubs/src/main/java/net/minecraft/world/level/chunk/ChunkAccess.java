// Stand-in for Minecraft's ChunkAccess: only what nexus_systems calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A 16-wide column of a level, named by its position. */
public class ChunkAccess {
    private final ChunkPos pos;

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }
}
