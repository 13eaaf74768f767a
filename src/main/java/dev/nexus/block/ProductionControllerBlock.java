/*
 * Declares a device block that creates a ProductionControllerBlockEntity for its position and
 * state, with a codec that rebuilds the block from its properties alone; all other behavior comes
 * from DeviceBlock.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.ProductionControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Production Controller</b>: keeps stock between minimum and maximum rules; using it opens the
 * ProductionControllerMenu.
 */
public final class ProductionControllerBlock extends DeviceBlock {

    /**
     * Built by simpleCodec from the constructor, so only the block properties are encoded.
     */
    public static final MapCodec<ProductionControllerBlock> CODEC = simpleCodec(ProductionControllerBlock::new);

    public ProductionControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each call returns a fresh entity tied to the given position and state.
        return new ProductionControllerBlockEntity(pos, state);
    }
}
