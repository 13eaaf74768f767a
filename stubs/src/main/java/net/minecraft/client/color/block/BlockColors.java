// Stand-in for Minecraft's BlockColors: only what nexus_systems calls; the tint sources registered per block.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) sources.put(block, List.copyOf(tints));
    }

    @Nullable
    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }
}
