/*
 * Places a cable part by right-clicking with the item. useOn first works out which cable and which
 * of its faces will take the part, possibly planning a new cable in front of the clicked face. The
 * client and the server run the same checks, but only the server changes the world. On the server,
 * the item places any new cable (spending one cable from the inventory), asks the cable's block
 * entity to add the part, and spends the part item only if that succeeds. Creative players spend
 * nothing.
 */
package dev.nexus.part;

import dev.nexus.block.CableBlock;
import dev.nexus.block.CableColor;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.item.ColoredCableItem;
import dev.nexus.registry.NexusBlocks;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A cable part item: mounts its part on a face of a cable. When the spot in front of the
 * clicked face is free, a cable is placed there first, taken from the player's inventory
 * unless in creative mode.
 */
public final class CablePartItem extends Item {
    /**
     * The kind of part this item mounts. It is passed to addPart and used to build the tooltip
     * key.
     */
    private final PartType type;

    public CablePartItem(Properties properties, PartType type) {
        super(properties);
        this.type = type;
    }

    public PartType type() {
        return type;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos clicked = ctx.getClickedPos();
        Direction clickedFace = ctx.getClickedFace();
        // Stays null when no target cable is found, which ends the use with FAIL further down.
        BlockPos cablePos = null;
        Direction face = null;
        boolean newCable = false;
        BlockPos front = clicked.relative(clickedFace);
        // Cases are tried in order: the clicked cable itself, then a cable in front, then free
        // space in front, then any neighbouring cable. The first match wins.
        if (level.getBlockState(clicked).getBlock() instanceof CableBlock) {
            cablePos = clicked;
            face = clickedFace;
        } else if (level.getBlockState(front).getBlock() instanceof CableBlock) {
            cablePos = front;
            face = clickedFace.getOpposite();
        } else if (level.getBlockState(front).canBeReplaced()) {
            cablePos = front; // empty: create the cable the part hangs on
            face = clickedFace.getOpposite();
            newCable = true;
        } else {
            // Blocked in front: use the first cable next to the clicked block, on its side facing that block.
            for (Direction d : Direction.values()) {
                if (level.getBlockState(clicked.relative(d)).getBlock() instanceof CableBlock) {
                    cablePos = clicked.relative(d);
                    face = d.getOpposite();
                    break;
                }
            }
        }
        Player player = ctx.getPlayer();
        if (cablePos == null) {
            if (!level.isClientSide() && player != null) {
                player.sendOverlayMessage(Component.translatable("nexus_systems.part.need_cable"));
            }
            return InteractionResult.FAIL;
        }
        // Creative mode (instabuild) skips spending both the cable and the part item. A null
        // player never counts as creative.
        boolean free = player != null && player.getAbilities().instabuild;
        int cableSlot = -1;
        if (newCable) {
            // Making a new cable needs a player who may build at the target spot, so a use without
            // a player fails here.
            if (player == null || !player.mayUseItemAt(cablePos, clickedFace, ctx.getItemInHand())) {
                return InteractionResult.FAIL;
            }
            if (!free) {
                cableSlot = cableSlot(player);
                if (cableSlot < 0) {
                    if (!level.isClientSide()) {
                        player.sendOverlayMessage(Component.translatable("nexus_systems.part.need_cable_item"));
                    }
                    return InteractionResult.FAIL;
                }
            }
            // Fails if an entity's collision box overlaps a default cable placed at cablePos.
            BlockState probe = NexusBlocks.CABLE.get().defaultBlockState();
            if (!level.isUnobstructed(probe, cablePos, CollisionContext.empty())) {
                return InteractionResult.FAIL;
            }
        }
        // The client stops here with SUCCESS once the checks pass, and the server does the actual
        // placing.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (newCable) {
            // In creative mode cableSlot stays -1, so the new cable is uncoloured. Otherwise it
            // takes the colour of the cable item that was found, if that item is a
            // ColoredCableItem.
            CableColor color = CableColor.NONE;
            if (cableSlot >= 0) {
                ItemStack cables = player.getInventory().getItem(cableSlot);
                if (cables.getItem() instanceof ColoredCableItem colored) {
                    color = colored.color();
                }
                cables.shrink(1);
            }
            CableBlock block = NexusBlocks.CABLE.get();
            // The new cable is placed before the part is added. If addPart then refuses, the cable
            // stays and the "occupied" message is shown.
            level.setBlock(cablePos,
                    block.withArms(block.defaultBlockState().setValue(CableBlock.COLOR, color), level, cablePos),
                    Block.UPDATE_ALL);
            level.playSound(null, cablePos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1f, 1f);
        }
        // The part item is spent only when the block entity is a cable and addPart accepts the
        // part.
        if (level.getBlockEntity(cablePos) instanceof CableBlockEntity cable && cable.addPart(face, type)) {
            if (!free) {
                ctx.getItemInHand().shrink(1);
            }
            level.playSound(null, cablePos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1f, 1.1f);
            return InteractionResult.CONSUME;
        }
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("nexus_systems.part.occupied"));
        }
        return InteractionResult.FAIL;
    }

    /** Any cable item, as a slot index; -1 when the player has none. */
    private static int cableSlot(Player player) {
        // Scans the slots in index order and returns the first whose item places a CableBlock.
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof BlockItem bi && bi.getBlock() instanceof CableBlock) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> lines,
                                TooltipFlag flag) {
        // The description key comes from the part's id; IMPORTER, for example, reads
        // nexus_systems.part.importer.desc.
        lines.accept(Component.translatable("nexus_systems.part." + type.id() + ".desc")
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("nexus_systems.part.howto").withStyle(ChatFormatting.DARK_AQUA));
    }
}
