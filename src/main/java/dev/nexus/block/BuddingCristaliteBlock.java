package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.registry.NexusBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Cristalite growth node. Grows buds onto random sides and walks them through
 * SMALL_BUD &rarr; MEDIUM_BUD &rarr; LARGE_BUD &rarr; CLUSTER.
 */
public final class BuddingCristaliteBlock extends Block {

    public static final MapCodec<BuddingCristaliteBlock> CODEC = simpleCodec(BuddingCristaliteBlock::new);

    /** One in {@code GROWTH_CHANCE} random ticks attempts growth. */
    public static final int GROWTH_CHANCE = 5;

    private static final Direction[] DIRECTIONS = Direction.values();

    public BuddingCristaliteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A 1-in-5 roll, then one of six sides picked uniformly, so a given side gets a growth
        // attempt on about 1 in 30 random ticks.
        if (random.nextInt(GROWTH_CHANCE) == 0) {
            grow(level, pos, DIRECTIONS[random.nextInt(DIRECTIONS.length)]);
        }
    }

    /**
     * Grows a bud/cluster onto one side: air or a full water source starts a fresh small bud;
     * an existing bud only grows further when it already faces this same side.
     */
    public static void grow(ServerLevel level, BlockPos pos, Direction side) {
        BlockPos at = pos.relative(side);
        BlockState there = level.getBlockState(at);
        Block next = null;
        // Amount 8 is a full source block; flowing water is never replaced, and neither is any
        // other non-air block.
        if (there.isAir() || (there.is(Blocks.WATER) && there.getFluidState().getAmount() == 8)) {
            next = NexusBlocks.SMALL_CRISTALITE_BUD.get();
        } else if (there.getBlock() instanceof AmethystClusterBlock && there.getValue(AmethystClusterBlock.FACING) == side) {
            if (there.is(NexusBlocks.SMALL_CRISTALITE_BUD.get())) {
                next = NexusBlocks.MEDIUM_CRISTALITE_BUD.get();
            } else if (there.is(NexusBlocks.MEDIUM_CRISTALITE_BUD.get())) {
                next = NexusBlocks.LARGE_CRISTALITE_BUD.get();
            } else if (there.is(NexusBlocks.LARGE_CRISTALITE_BUD.get())) {
                // CLUSTER has no branch, so it is the final stage and stays as is.
                next = NexusBlocks.CRISTALITE_CLUSTER.get();
            }
        }
        if (next != null) {
            // Waterlogging comes from what was there before: a bud started in a water source, and
            // every stage grown from it, stays waterlogged.
            level.setBlockAndUpdate(at, next.defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, side)
                    .setValue(AmethystClusterBlock.WATERLOGGED, there.getFluidState().getType() == Fluids.WATER));
        }
    }
}
