// Stand-in for Minecraft's ServerPlayerGameMode: only a player's breaking of a block, which the host's client sends.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * The player breaks the block: the break event first (cancelled, the block stays); then the block
     * goes, and (not in creative) drops what its loot table gives for the held tool, if that tool may
     * harvest it.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        // Game-mode limits such as spectator or adventure mode are not checked here, as Minecraft
        // checks them before breaking.
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        boolean harvest = !player.isCreative() && (!state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state));
        // The held tool takes no damage and no experience drops here, unlike Minecraft's block
        // breaking.
        if (!level.removeBlock(pos, false)) return false;
        if (harvest) {
            for (ItemStack drop : Block.getDrops(state, level, pos, be, player, tool)) Block.popResource(level, pos, drop);
        }
        return true;
    }
}
