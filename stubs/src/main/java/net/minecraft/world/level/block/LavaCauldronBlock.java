// Stand-in for Minecraft's lava cauldron: always a full bucket of lava.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's, this takes no bucket interactions and sets nothing on fire.
 */
public class LavaCauldronBlock extends Block {
    public LavaCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
