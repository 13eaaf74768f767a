/*
 * Defines the drive as a plain DeviceBlock. It adds a codec that needs only the block properties
 * and a DriveBlockEntity for each placed block, and leaves network joining, server ticking and the
 * access-checked menu to DeviceBlock.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.DriveBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Drive</b>: holds the storage cells of the network; using it opens the DriveMenu.
 */
public final class DriveBlock extends DeviceBlock {

    public static final MapCodec<DriveBlock> CODEC = simpleCodec(DriveBlock::new);

    public DriveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // DeviceBlock's ticker runs this entity on the server only if it implements ServerTicking.
        return new DriveBlockEntity(pos, state);
    }
}
