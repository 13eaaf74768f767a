// Stand-in for Minecraft's DropExperienceBlock: only what nexus_systems calls.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** An ore that also gives experience when broken (experience orbs are not modelled). */
public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, BlockBehaviour.Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    public IntProvider xpRange() {
        return xpRange;
    }
}
