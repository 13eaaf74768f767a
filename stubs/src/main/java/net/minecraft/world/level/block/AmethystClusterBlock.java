// Stand-in for Minecraft's AmethystClusterBlock: only what nexus_systems calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A bud or cluster on the face of a block; it falls off when that block goes. */
public class AmethystClusterBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    private final float height;
    private final float xzOffset;

    public AmethystClusterBlock(float height, float xzOffset, BlockBehaviour.Properties properties) {
        super(properties);
        this.height = height;
        this.xzOffset = xzOffset;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }

    /** Stands only on a block other than air on the side it grows from. */
    public boolean canSurviveOn(LevelReader level, BlockPos pos, Direction facing) {
        // Any block other than air holds the cluster here; Minecraft also needs that block's face
        // toward the cluster to be sturdy.
        return !level.getBlockState(pos.relative(facing.getOpposite())).isAir();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // WATERLOGGED always stays false here; Minecraft sets it from the fluid at the placement
        // spot.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return direction == state.getValue(FACING).getOpposite() && !canSurviveOn(level, pos, state.getValue(FACING))
                ? Blocks.AIR.defaultBlockState() : state;
    }
}
