package dev.nexus.item;

import dev.nexus.block.CableBlock;
import dev.nexus.block.DeviceBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.machine.MachineBlock;
import dev.nexus.machine.SolarPanelBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Wrench for Nexus blocks.
 *
 * <ul>
 * <li>right-click a machine: rotate it
 * <li>right-click a cable: strip its facade if it has one, otherwise toggle the side you clicked
 * <li>shift + right-click: pick up the block, or the cable part under the cursor
 * </ul>
 */
public final class NexusWrenchItem extends Item {

    public NexusWrenchItem(Properties properties) {
        super(properties);
    }

    /**
     * Handles the wrench on Nexus blocks before normal block interaction; on any other block
     * the wrench passes.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        // Only DeviceBlock, MachineBlock, CableBlock and SolarPanelBlock are handled; on any other
        // block the wrench passes, so normal block interaction runs.
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (!(block instanceof DeviceBlock)
                && !(block instanceof MachineBlock)
                && !(block instanceof CableBlock)
                && !(block instanceof SolarPanelBlock)) {
            return InteractionResult.PASS;
        }
        // Every wrench action is permission-checked against the network on the server.
        Player gate = ctx.getPlayer();
        // The check runs only on the server and only with a player, so a use without a player
        // skips it. The permission is checked at the clicked position, before a solar panel's
        // upper half is swapped for its lower one.
        if (!level.isClientSide()
                && gate != null
                && !NetworkAccess.check(NetworkManager.find(level, pos), gate, 4)) {
            return InteractionResult.FAIL;
        }
        Player player = ctx.getPlayer();
        // Shift + right-click picks the block up.
        if (player != null && player.isShiftKeyDown()) {
            // A two-block solar panel is picked up from its lower half.
            if (SolarPanelBlock.isUpper(state)) {
                // From here on, both pos and state refer to the lower half, so pickUp removes the
                // whole panel from its base.
                pos = pos.below();
                state = level.getBlockState(pos);
            }
            // The cast holds because it only runs when the level is not client-side. The client
            // still returns SUCCESS so both sides agree.
            if (!level.isClientSide()) pickUp((ServerLevel) level, pos, state, player, ctx);
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable && cable.facade() != null) {
            // Without shift, a facaded cable loses its facade; the block stays.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // A null player makes give drop the facade at the block instead.
            give(player, level, pos, cable.removeFacade());
            return InteractionResult.CONSUME;
        }
        // A click on a cable part is left to other handlers.
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable
                && CableBlock.partAt(cable, pos, ctx.getClickLocation()) != null) {
            return InteractionResult.PASS;
        }
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;

            // The side is taken from the hit point, so a click on a cable's arm can pick a side
            // other than the clicked face.
            Direction side = CableBlock.sideAt(state, pos, ctx.getClickLocation(), ctx.getClickedFace());
            boolean off = CableBlock.toggleSide(level, pos, side);
            level.playSound(null, pos, off ? SoundEvents.CHAIN_BREAK : SoundEvents.CHAIN_PLACE,
                    SoundSource.BLOCKS, 0.8f, 1.2f);
            if (player != null) {
                player.sendOverlayMessage(Component.translatable(
                        off ? "nexus_systems.wrench.side_off" : "nexus_systems.wrench.side_on",
                        Component.translatable("nexus_systems.direction." + side.getName())));
            }
            return InteractionResult.CONSUME;
        }

        // A null result covers every non-machine block that got this far, such as a device or a
        // solar panel, and passes.
        BlockState turned = turned(state, ctx.getClickedFace());
        if (turned == null) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        level.setBlockAndUpdate(pos, turned);
        // This runs after the new state is set, so the network is rebuilt with the new facing.
        NetworkManager.invalidateAt(level, pos);
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 1.0f, 1.0f);
        return InteractionResult.CONSUME;
    }

    /**
     * Machines turn to face the clicked horizontal face; a click on the current front or on
     * the top or bottom turns them clockwise instead. Other blocks don't turn.
     */
    public static @Nullable BlockState turned(BlockState state, Direction face) {
        if (state.getBlock() instanceof MachineBlock) {
            Direction current = state.getValue(MachineBlock.FACING);
            // For example, a machine facing north turns east on a click on its east face. A click
            // on its north face or on its top also turns it east, because that is clockwise from
            // north.
            Direction next = face.getAxis().isHorizontal() && face != current
                    ? face : current.getClockWise();
            return state.setValue(MachineBlock.FACING, next);
        }

        return null;
    }

    /**
     * Server-side pickup: a clicked cable part is removed on its own; otherwise the block is
     * removed and its drops, plus any items it spills while being removed, go to the player.
     */
    private static void pickUp(ServerLevel level, BlockPos pos, BlockState state, Player player, UseOnContext ctx) {
        // If a listener cancels the break, nothing is removed and nothing is given.
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return;

        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
            Direction removed = CableBlock.partAt(cable, pos, ctx.getClickLocation());
            if (removed != null) {
                give(player, level, pos, cable.removePart(removed, level));
                level.playSound(null, pos, state.getSoundType(level, pos, player).getBreakSound(),
                        SoundSource.BLOCKS, 1.0f, 1.0f);
                // Only the part is removed; the cable block stays.
                return;
            }
        }

        List<ItemStack> items = new ArrayList<>();
        // Drops are computed before removeBlock, while the block entity still exists to feed them.
        for (ItemStack stack : Block.getDrops(state, level, pos, level.getBlockEntity(pos), player, ctx.getItemInHand())) {
            if (player.getAbilities().instabuild && player.getInventory().contains(stack)) {
                // Creative players don't get duplicates of items they already have.
                continue;
            }

            items.add(stack);
        }

        // Items spilled while the block is removed are caught into the same list.
        catching = items;
        try {
            level.removeBlock(pos, false);
        } finally {
            // This is reset even if removal throws, so later item spawns are not swallowed.
            catching = null;
        }
        level.levelEvent(2001, pos, Block.getId(state));
        for (ItemStack stack : items) give(player, level, pos, stack);
    }

    /**
     * Puts the stack into the player's inventory, or drops it at the block when there is no
     * player.
     */
    private static void give(@Nullable Player player, Level level, BlockPos pos, ItemStack stack) {
        // Empty stacks, such as a facade or part removal that yields nothing, are ignored.
        if (stack.isEmpty()) return;
        if (player != null) player.getInventory().placeItemBackInInventory(stack);
        else Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("nexus_systems.tooltip.wrench.turn")
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("nexus_systems.tooltip.wrench.side")
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("nexus_systems.tooltip.wrench.pick")
                .withStyle(ChatFormatting.GRAY));
    }

    /** The pickup's collected stacks; {@code null} outside a wrench pickup. */
    private static @Nullable List<ItemStack> catching;

    /**
     * During a wrench pickup, item entities joining the server level are added to the
     * pickup's list instead of spawning.
     */
    public static void catchSpilledItems(EntityJoinLevelEvent event) {
        // The field is static and set only around removeBlock in pickUp, so outside a pickup this
        // returns at once.
        if (catching == null || event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        // A copy is stored because the entity is cancelled and never enters the level.
        catching.add(item.getItem().copy());
        event.setCanceled(true);
    }
}
