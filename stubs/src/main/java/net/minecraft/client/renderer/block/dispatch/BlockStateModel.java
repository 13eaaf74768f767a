// Stand-in for Minecraft's BlockStateModel: only what nexus_systems calls (plain, nothing is drawn).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BlockStateModel {
    void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> parts);

    Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state);

    default int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        return 0;
    }

    @Nullable
    default Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
        return null;
    }
}
