/*
 * Manages a two-block solar panel made of one lower state with a block entity and an upper state
 * without one. Placement is refused without room above, and on the server onPlace then adds the
 * upper half through placeUpper. Removing either half clears the other with a plain setBlock, and
 * only a half of the opposite UPPER value on this same block is cleared. Ticking and using the
 * panel always go to the lower half's SolarPanelBlockEntity.
 */
package dev.nexus.machine;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The solar panel, two blocks tall: the lower half holds the {@link SolarPanelBlockEntity}, the
 * upper half is only a block state. Both halves come and go together, and the panel drops once.
 */
public final class SolarPanelBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** True on the upper half. */
    public static final BooleanProperty UPPER = BooleanProperty.create("upper");

    /**
     * The codec captures this flag, so basic and advanced panels stay separate block instances.
     */
    private final boolean advanced;

    public SolarPanelBlock(BlockBehaviour.Properties properties) {
        this(properties, false);
    }

    public SolarPanelBlock(BlockBehaviour.Properties properties, boolean advanced) {
        super(properties);
        this.advanced = advanced;
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(UPPER, false));
    }

    /** Whether this is the advanced panel, with the higher rates. */
    public boolean advanced() {
        return advanced;
    }

    /** Whether {@code state} is the upper half of a panel. */
    public static boolean isUpper(BlockState state) {
        // This is true only for an upper-half state of any SolarPanelBlock, basic or advanced.
        return state.getBlock() instanceof SolarPanelBlock && state.getValue(UPPER);
    }

    /** Puts the upper half above the lower half at {@code pos}, if the space above is free. */
    public static void placeUpper(Level level, BlockPos pos, BlockState state) {
        // Returning early for an upper state also stops a loop: placing the upper half triggers
        // onPlace for it, and that call does nothing here.
        if (!(state.getBlock() instanceof SolarPanelBlock) || isUpper(state)) return;
        BlockPos above = pos.above();
        BlockState there = level.getBlockState(above);
        // An existing upper half, maybe another panel's, is never overwritten, and neither is a
        // block that cannot be replaced.
        if (isUpper(there) || !there.canBeReplaced()) return;
        // The upper half copies the lower state, so it keeps the same FACING.
        level.setBlock(above, state.setValue(UPPER, true), Block.UPDATE_ALL);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The advanced flag is not a block property, so the codec captures this block's value.
        return simpleCodec(p -> new SolarPanelBlock(p, this.advanced));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UPPER);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Both halves need room.
        if (!ctx.getLevel().getBlockState(ctx.getClickedPos().above()).canBeReplaced()) return null;
        // For example, a player looking north places a panel facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only the first placement of this block adds the upper half; a state change of the same
        // block does not.
        if (!level.isClientSide() && !oldState.is(this)) placeUpper(level, pos, state);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // The other half goes without drops, so a panel drops once whichever half breaks.
        BlockPos other = state.getValue(UPPER) ? pos.below() : pos.above();
        // When the other half's own removal runs, it looks back at this position, which is no
        // longer this block, so the clearing stops there.
        BlockState there = level.getBlockState(other);
        // The is(this) test leaves a neighbouring panel of the other tier alone, and the UPPER
        // test leaves a stacked half of another panel alone.
        if (there.is(this) && there.getValue(UPPER) != state.getValue(UPPER)) {
            // Replacing with air through setBlock removes the half without going through block
            // breaking.
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half has no entity; everything is held by the lower half.
        return isUpper(state) ? null : new SolarPanelBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Neither the client nor the upper half gets a ticker, so each panel ticks once.
        if (level.isClientSide() || isUpper(state)) return null;
        return (l, p, s, be) -> {
            if (be instanceof SolarPanelBlockEntity panel) panel.serverTick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The upper half opens the panel below it.
        BlockPos base = isUpper(state) ? pos.below() : pos;
        // PASS when the lower half has no panel entity, for example after the lower half was
        // removed alone.
        if (!(level.getBlockEntity(base) instanceof SolarPanelBlockEntity panel)) return InteractionResult.PASS;
        // The lower half's position is written, whichever half was clicked.
        player.openMenu(panel, buf -> buf.writeBlockPos(base));
        return InteractionResult.CONSUME;
    }
}
