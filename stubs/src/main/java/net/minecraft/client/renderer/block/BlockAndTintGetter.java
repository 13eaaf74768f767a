// Stand-in for Minecraft's BlockAndTintGetter: only what nexus_systems calls (block-entity model data).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.model.data.ModelData;

public interface BlockAndTintGetter {
    ModelData getModelData(BlockPos pos);
}
