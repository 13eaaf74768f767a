/*
 * Defines the antenna as a MountedDeviceBlock. It hands its base two box shapes and gives it a
 * codec that rebuilds the block from its properties alone. It also creates an AntennaBlockEntity
 * for each placed block. Everything else it does comes from MountedDeviceBlock.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.AntennaBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The <b>Antenna</b>: a mast mounted on the network that links networks wirelessly; using it opens
 * the AntennaMenu. FACING is the way the mast points.
 */
public final class AntennaBlock extends MountedDeviceBlock {

    /**
     * simpleCodec is enough because the constructor takes nothing but the block properties, and
     * codec() hands back this one shared instance.
     */
    public static final MapCodec<AntennaBlock> CODEC = simpleCodec(AntennaBlock::new);

    public AntennaBlock(BlockBehaviour.Properties properties) {
        // A base plate and the mast, in UP orientation.
        super(properties, new double[] {2, 0, 2, 14, 3, 14}, new double[] {7, 3, 7, 9, 16, 9});
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new entity is made for every placed antenna; this block keeps no per-position state of
        // its own.
        return new AntennaBlockEntity(pos, state);
    }
}
