package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.RouterControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Router Controller</b>: offers the network's items and fluids to other mods; using it opens the
 * RouterMenu with its status.
 */
public final class RouterControllerBlock extends DeviceBlock {

    public static final MapCodec<RouterControllerBlock> CODEC = simpleCodec(RouterControllerBlock::new);

    public RouterControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RouterControllerBlockEntity(pos, state);
    }
}
