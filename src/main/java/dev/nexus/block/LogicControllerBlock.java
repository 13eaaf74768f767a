/*
 * Defines the logic controller as a DeviceBlock that is also a redstone source. Unlike the stock
 * sensor it has no block-state property, so each redstone query looks up the
 * LogicControllerBlockEntity and reads its signal(). Network joining, ticking and the
 * access-checked menu come from DeviceBlock.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.LogicControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Logic Controller</b>: runs move, craft and signal rules; using it opens the
 * LogicControllerMenu. While a signal rule holds, it gives full redstone strength on every side.
 */
public final class LogicControllerBlock extends DeviceBlock {

    public static final MapCodec<LogicControllerBlock> CODEC = simpleCodec(LogicControllerBlock::new);

    public LogicControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LogicControllerBlockEntity(pos, state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Every state is a source, so neighbours always ask getSignal.
        return true;
    }

    /**
     * The direction is ignored. A missing block entity, one of another type, or signal() being
     * false all give 0, and otherwise every side reads 15.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The block entity updates the neighbours whenever its signal flips.
        return level.getBlockEntity(pos) instanceof LogicControllerBlockEntity controller && controller.signal() ? 15 : 0;
    }
}
