// Stand-in for Minecraft's BlockEntityRenderState: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
}
