// Stand-in for Minecraft's ConfiguredFeature: plain (no world generation).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ConfiguredFeature<FC, F> {
    /** World generation is not modelled: nothing is placed. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return false;
    }
}
