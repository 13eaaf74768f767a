/*
 * Keeps an old port block loadable. Each instance is bound to one PartType and a FACING, and has a
 * block entity with a server-only ticker. The ticker forwards ticks to that entity when it
 * implements ServerTicking, and that is where the replacement happens. Unlike DeviceBlock, it
 * neither joins nor invalidates the network, checks no access and opens no menu.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.LegacyPortBlockEntity;
import dev.nexus.blockentity.ServerTicking;
import dev.nexus.part.PartType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * An old port block kept only so old worlds load: its block entity turns it into a cable with the
 * matching {@link #part()} on the side it faced, on its first server tick. It never turns by itself.
 */
public final class LegacyPortBlock extends BaseEntityBlock {
    /**
     * The side the old port faced. This block defines no placement state, so the value comes from
     * the default (NORTH) or from the loaded world data.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /** The cable part this port becomes. */
    private final PartType part;

    public LegacyPortBlock(BlockBehaviour.Properties properties, PartType part) {
        super(properties);
        this.part = part;
        // NORTH is only the fallback for a state that is created without a saved facing.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public PartType part() {
        return part;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The part is not part of the block properties, so the codec captures this block's part.
        return simpleCodec(p -> new LegacyPortBlock(p, this.part));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets an entity, since the replacement is driven by the ticker below.
        return new LegacyPortBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // There is no ticker on the client, so the replacement runs only on the server; an entity
        // that is not ServerTicking is skipped.
        if (level.isClientSide()) return null;
        return (l, p, s, be) -> {
            if (be instanceof ServerTicking ticking) ticking.serverTick();
        };
    }
}
