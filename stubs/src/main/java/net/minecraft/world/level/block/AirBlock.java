// Stand-in for Minecraft's AirBlock: the empty block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AirBlock extends Block {
    public AirBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
