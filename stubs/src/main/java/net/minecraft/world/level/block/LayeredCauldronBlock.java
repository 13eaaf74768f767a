// Stand-in for Minecraft's LayeredCauldronBlock (the water cauldron): only what nexus_systems calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A cauldron holding one to three thirds of a bucket of water. */
public class LayeredCauldronBlock extends Block {
    public static final int MIN_FILL_LEVEL = 1;
    public static final int MAX_FILL_LEVEL = 3;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;

    public LayeredCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Nothing here raises or lowers LEVEL, unlike Minecraft's bucket, bottle and rain
        // handling.
        registerDefaultState(defaultBlockState().setValue(LEVEL, MIN_FILL_LEVEL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }
}
