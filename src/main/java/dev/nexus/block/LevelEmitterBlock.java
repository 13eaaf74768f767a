/*
 * Defines the stock sensor as a MountedDeviceBlock that adds a POWERED flag to its base's block
 * state. The block entity sets the flag, and the block turns it into redstone. Because the signal
 * is read from the state alone, no block entity lookup happens during redstone queries. Every side
 * emits the same strength.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.LevelEmitterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The <b>Stock Sensor</b>: a torch-like device on the network that gives a full redstone signal
 * while its watched stock meets the threshold; using it opens the LevelEmitterMenu.
 */
public final class LevelEmitterBlock extends MountedDeviceBlock {

    /**
     * simpleCodec is enough because the constructor takes only the block properties.
     */
    public static final MapCodec<LevelEmitterBlock> CODEC = simpleCodec(LevelEmitterBlock::new);

    /** Set by the block entity while the stock condition holds. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LevelEmitterBlock(BlockBehaviour.Properties properties) {
        // A base and the stem, in UP orientation.
        super(properties, new double[] {5, 0, 5, 11, 2, 11}, new double[] {7, 2, 7, 9, 11, 9});
        // This builds on the default state the base constructor registered, so the base's
        // properties keep their defaults and only POWERED is added as false.
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps the base class's properties in the definition; without it, setting
        // those properties in the default state would fail.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LevelEmitterBlockEntity(pos, state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Every state counts as a source, so redstone always asks getSignal, even when nothing is
        // powered.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The state alone decides the signal: 15 on every side while POWERED, 0 otherwise,
        // whatever direction is asked.
        return state.getValue(POWERED) ? 15 : 0;
    }
}
