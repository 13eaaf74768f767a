// Stand-in for Minecraft's LiquidBlock: only what nexus_systems calls (plain: fluids do not flow).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;

public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public FlowingFluid fluid() {
        return fluid;
    }

    @Override
    protected RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
