/*
 * Defines the assembler as a plain DeviceBlock. Its only additions are a codec that needs nothing
 * but the block properties and a new AssemblerBlockEntity for each placed block, so joining the
 * network, ticking on the server and opening the access-checked menu all come from DeviceBlock.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.AssemblerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Assembler</b>: crafts encoded crafting patterns for the network; using it opens the AssemblerMenu.
 */
public final class AssemblerBlock extends DeviceBlock {

    public static final MapCodec<AssemblerBlock> CODEC = simpleCodec(AssemblerBlock::new);

    public AssemblerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // DeviceBlock's ticker runs this entity each server tick only if it implements
        // ServerTicking.
        return new AssemblerBlockEntity(pos, state);
    }
}
