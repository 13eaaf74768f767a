package dev.nexus.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A block entity that spills its internal contents (cells, job buffers) into the
 * world when its block is removed.
 */
public interface DropsContents {
    /**
     * The implementations shown empty what they drop, so a second call drops nothing.
     */
    void dropContents(Level level, BlockPos pos);
}
