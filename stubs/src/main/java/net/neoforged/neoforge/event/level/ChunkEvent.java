// Stand-in for NeoForge's ChunkEvent: chunk load and unload, as the host posts them.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final Level level;
    private final ChunkPos chunkPos;

    protected ChunkEvent(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Builds a new ChunkAccess from the position on every call, whereas NeoForge returns the chunk
     * the event was posted with.
     */
    public ChunkAccess getChunk() {
        return new ChunkAccess(chunkPos);
    }

    public static class Load extends ChunkEvent {
        public Load(Level level, ChunkPos chunkPos) {
            super(level, chunkPos);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Level level, ChunkPos chunkPos) {
            super(level, chunkPos);
        }
    }
}
