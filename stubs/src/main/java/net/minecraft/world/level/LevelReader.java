// Stand-in for Minecraft's LevelReader: only what nexus_systems calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    DimensionType dimensionType();

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean hasChunkAt(BlockPos pos) {
        // Only the height is checked here; Minecraft instead asks whether the chunk at the
        // position's X and Z is loaded.
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    default int getMinY() {
        return -64;
    }

    default int getMaxY() {
        return 319;
    }
}
