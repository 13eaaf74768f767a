// Stand-in for NeoForge's CommonHooks: only what nexus_systems calls, plus the placement event hook.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** The player crafting right now, or null; nothing here reads it. */
    public static void setCraftingPlayer(@Nullable Player player) {
    }

    /**
     * Uses an item on a block. A block item's placement on the server is announced with an
     * EntityPlaceEvent; when a listener cancels it, the block and the stack are put back.
     */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        if (level.isClientSide() || !(stack.getItem() instanceof BlockItem)) return stack.getItem().useOn(context);
        BlockPos pos = new BlockPlaceContext(context).getClickedPos();
        BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
        int count = stack.getCount();
        InteractionResult result = stack.getItem().useOn(context);
        // Only this one position is checked, and only EntityPlaceEvent is posted; NeoForge
        // captures every block the use changes and posts EntityMultiPlaceEvent when there are
        // several.
        if (result.consumesAction() && before.getCurrentState() != before.getState()) {
            var event = NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before,
                    level.getBlockState(context.getClickedPos()), context.getPlayer()));
            if (event.isCanceled()) {
                level.setBlock(pos, before.getState(), Block.UPDATE_ALL);
                stack.setCount(count);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }
}
