/*
 * Defines the interface as a plain DeviceBlock. It adds a codec that needs only the block
 * properties and an InterfaceBlockEntity for each placed block, and leaves network joining, server
 * ticking and the access-checked menu to DeviceBlock.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.InterfaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Interface</b>: keeps configured items stocked from the network; using it opens the InterfaceMenu.
 */
public final class InterfaceBlock extends DeviceBlock {

    public static final MapCodec<InterfaceBlock> CODEC = simpleCodec(InterfaceBlock::new);

    public InterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // DeviceBlock's ticker drives this entity on the server only if it implements
        // ServerTicking.
        return new InterfaceBlockEntity(pos, state);
    }
}
