// Stand-in for Minecraft's ScheduledTickAccess: only what nexus_systems calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface ScheduledTickAccess {
    /** Runs the block's tick at {@code pos} after {@code delay} server ticks. */
    void scheduleTick(BlockPos pos, Block block, int delay);
}
