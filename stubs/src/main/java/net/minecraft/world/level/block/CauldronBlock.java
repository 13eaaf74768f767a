// Stand-in for Minecraft's empty cauldron.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's, this cauldron does nothing with buckets, bottles or rain.
 */
public class CauldronBlock extends Block {
    public CauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
