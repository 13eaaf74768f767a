package dev.nexus.part;

import dev.nexus.block.CableBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A facade item carries a mimicked block (the {@code NexusComponents.FACADE_BLOCK}
 * component); right-clicking a cable with it covers the cable in that block.
 */
public final class FacadeItem extends Item {
    public FacadeItem(Properties properties) {
        super(properties);
    }

    /** The block this facade mimics; AIR when none is set. */
    public static Block blockOf(ItemStack stack) {
        // A stack with no FACADE_BLOCK component reads as AIR, which callers treat as a blank
        // facade.
        Block block = stack.get(NexusComponents.FACADE_BLOCK.get());
        return block == null ? Blocks.AIR : block;
    }

    /**
     * The blocks a facade may mimic: full-cube model blocks without a block entity, other
     * than cables.
     */
    public static boolean isValidFacade(Block block) {
        BlockState state = block.defaultBlockState();
        // Only the default state is judged, against an empty world at the origin, so
        // neighbour-dependent shapes count as if standing alone. The full-cube test rules out
        // slabs and stairs. The MODEL test rules out invisible blocks and blocks drawn another
        // way.
        return block != Blocks.AIR
                && !state.hasBlockEntity()
                && !(block instanceof CableBlock)
                && state.getRenderShape() == RenderShape.MODEL
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** A facade stack of {@code count} mimicking {@code block}. */
    public static ItemStack of(Block block, int count) {
        ItemStack stack = new ItemStack(NexusItems.FACADE.get(), count);
        // No isValidFacade check here; the caller chooses the block.
        stack.set(NexusComponents.FACADE_BLOCK.get(), block);
        return stack;
    }

    /**
     * The block another mod's facade or cover item stands for: the first valid facade block
     * found in any of its components that points at a block; null otherwise.
     */
    @Nullable
    public static Block foreignBlockOf(ItemStack stack) {
        // Our own facades are read with blockOf; this method is only for other mods' items.
        if (stack.isEmpty() || stack.getItem() instanceof FacadeItem) {
            return null;
        }
        // Only items whose id names them a facade or cover.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (!path.contains("facade") && !path.contains("cover")) {
            return null;
        }
        // The first matching component in iteration order wins; later ones are not looked at.
        for (TypedDataComponent<?> component : stack.getComponents()) {
            Object v = component.value();
            // Unwrap holders so components that reference a registry entry are tested by their
            // value.
            if (v instanceof Holder<?> holder) {
                v = holder.value();
            }
            // Accepts a block state, a block, a stack of a block item, or a block item; any other
            // value is skipped.
            Block block = v instanceof BlockState s ? s.getBlock()
                    : v instanceof Block b ? b
                    : v instanceof ItemStack is && is.getItem() instanceof BlockItem bi ? bi.getBlock()
                    : v instanceof BlockItem blockItem ? blockItem.getBlock() : null;
            if (block != null && isValidFacade(block)) {
                return block;
            }
        }
        return null;
    }

    /**
     * Covers the cable at {@code pos} with {@code block}, spending one of {@code used} unless
     * the player is in creative mode. A non-facade {@code used} item is handed to the cable
     * as the facade's source.
     */
    public static InteractionResult placeOn(Level level, BlockPos pos, Block block, ItemStack used,
                                            @Nullable Player player) {
        // The client predicts success without checking the cable; the server decides.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Our own facade items carry nothing for the cable to keep; any other item is passed as
        // the source.
        ItemStack source = used.getItem() instanceof FacadeItem ? ItemStack.EMPTY : used;
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable && cable.setFacade(block, source)) {
            // A null player always spends one of the stack.
            if (player == null || !player.getAbilities().instabuild) {
                used.shrink(1);
            }
            // The place sound comes from the mimicked block, not from the cable.
            SoundType sound = block.defaultBlockState().getSoundType(level, pos, player);
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, 1f, 1f);
            return InteractionResult.CONSUME;
        }
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("nexus_systems.part.occupied"));
        }
        return InteractionResult.FAIL;
    }

    /** Whether {@code stack} is a block item whose block can be a facade. */
    public static boolean isFacadeSource(ItemStack stack) {
        return stack.getItem() instanceof BlockItem bi && isValidFacade(bi.getBlock());
    }

    /** Names a facade after its mimicked block; one without a block keeps its own name. */
    @Override
    public Component getName(ItemStack stack) {
        Block block = blockOf(stack);
        return block == Blocks.AIR ? super.getName(stack)
                : Component.translatable("item.nexus_systems.facade.of", block.getName());
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Block block = blockOf(ctx.getItemInHand());
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // PASS rather than FAIL, so the click can fall through to other handling.
        if (block == Blocks.AIR || !(level.getBlockState(pos).getBlock() instanceof CableBlock)) {
            return InteractionResult.PASS; // empty or not cable: right-click does nothing
        }
        return placeOn(level, pos, block, ctx.getItemInHand(), ctx.getPlayer());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> lines,
                                TooltipFlag flag) {
        lines.accept(Component.translatable("nexus_systems.facade.howto").withStyle(ChatFormatting.GRAY));
    }
}
