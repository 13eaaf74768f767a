// Stand-in for NeoForge's BlockSnapshot: only what nexus_systems calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block at a position at the moment it was taken. */
public final class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    /**
     * Ignores the dimension and takes no block entity data, which NeoForge's snapshot records and
     * can restore.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state taken with the snapshot. */
    public BlockState getState() {
        return state;
    }

    /** The state at the position now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }
}
