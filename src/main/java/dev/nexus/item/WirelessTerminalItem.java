/*
 * Implements a wireless terminal item whose stack stores a link: a network block's position
 * together with its dimension. Sneak-using the item on a network block writes that link on the
 * server. A plain use, or the open-terminal key, picks a slot address from WirelessSlot and calls
 * open. open re-reads the stack at that address, asks WirelessAccess to reach the linked network,
 * and checks access level 1. It then opens the terminal menu, sending the linked position and the
 * slot address as extra data. The tooltip shows the link, and a nested record with codecs carries
 * encoding state.
 */
package dev.nexus.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.core.wireless.WirelessAccess;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.registry.NexusComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The wireless terminal: linked by sneak + right-clicking a network block (the position is
 * stored on the stack), then opened remotely through {@link WirelessAccess}.
 */
public final class WirelessTerminalItem extends Item {

    public WirelessTerminalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        // A null player or a use without sneaking passes, so only a sneaking player can link.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;

        Level level = ctx.getLevel();

        // Any network block can be linked to.
        if (!(level.getBlockState(ctx.getClickedPos()).getBlock() instanceof NetworkBlock)) {
            return InteractionResult.PASS;
        }

        // Both sides return SUCCESS, but only the server writes the link component and sends the
        // confirmation.
        if (!level.isClientSide()) {
            // The link pairs the level's dimension with an immutable copy of the clicked position,
            // so the dimension is stored as well as the coordinates.
            ctx.getItemInHand().set(NexusComponents.LINK.get(),
                    GlobalPos.of(level.dimension(), ctx.getClickedPos().immutable()));
            player.sendOverlayMessage(Component.translatable("nexus_systems.wireless.linked")
                    .withStyle(ChatFormatting.GREEN));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);

        // Sneaking never opens the terminal from here.
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The hand becomes slot address 0 or 1, so open re-reads the stack the same way the key
        // path does. A false result from open becomes FAIL.
        return open((ServerPlayer) player, WirelessSlot.of(hand)) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** Open-terminal key: opens the first wireless terminal found on the player. */
    public static void openWithKey(ServerPlayer player) {
        // The first terminal in the order main hand, off hand, Curios, main inventory wins. -1
        // means none was found.
        int where = WirelessSlot.find(player);
        if (where < 0) {
            player.sendOverlayMessage(Component.translatable("nexus_systems.wireless.none")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // The boolean is ignored; open sends its own overlay messages for an unlinked terminal or
        // an unreachable network.
        open(player, where);
    }

    /** @return whether the menu opened */
    public static boolean open(ServerPlayer player, int where) {
        // An address that doesn't resolve yields an empty stack, which carries no link and so ends
        // in the unlinked message.
        ItemStack stack = WirelessSlot.get(player, where);

        GlobalPos link = stack.get(NexusComponents.LINK.get());
        if (link == null) {
            player.sendOverlayMessage(Component.translatable("nexus_systems.wireless.unlinked")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }

        // A null result means the link could not be reached for this player. failureKey supplies
        // the translation key that explains why.
        Network grid = WirelessAccess.reach(player, link);
        if (grid == null) {
            player.sendOverlayMessage(Component
                    .translatable(WirelessAccess.failureKey(player, link))
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The player also needs access to the reached network.
        if (!NetworkAccess.check(grid, player, 1)) return false;

        // The terminal's slot address is sent along so the menu can find the stack again.
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inv, p) -> TerminalMenu.wireless(id, inv, where, link), stack.getHoverName()),
                buf -> {
                    // Extra data is written as block position, then varint slot address, and must
                    // be read back in that order. The dimension is not written.
                    buf.writeBlockPos(link.pos());
                    buf.writeVarInt(where);
                });
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // The tooltip's link state uses the same component that useOn sets.
        GlobalPos link = stack.get(NexusComponents.LINK.get());
        if (link == null) {
            lines.accept(Component.translatable("nexus_systems.wireless.tooltip.unlinked")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // The linked line passes four format arguments: x, y, z and the dimension's display
            // name, in that order.
            lines.accept(Component.translatable("nexus_systems.wireless.tooltip.linked",
                            link.pos().getX(), link.pos().getY(), link.pos().getZ(),
                            WirelessAccess.dimensionName(link.dimension()))
                    .withStyle(ChatFormatting.AQUA));
        }
        lines.accept(Component.translatable("nexus_systems.wireless.tooltip.howto")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Encoding state carried by a terminal: the ghost items, whether it encodes a processing
     * pattern, and whether substitutes are allowed.
     */
    public record Encoder(ItemContainerContents ghost, boolean processing, boolean substitutes) {

        /**
         * All three fields use fieldOf, so each must be present when decoding.
         */
        public static final Codec<Encoder> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        ItemContainerContents.CODEC.fieldOf("ghost").forGetter(Encoder::ghost),
                        Codec.BOOL.fieldOf("processing").forGetter(Encoder::processing),
                        Codec.BOOL.fieldOf("substitutes").forGetter(Encoder::substitutes))
                .apply(i, Encoder::new));

        /**
         * The network form writes ghost contents, then processing, then substitutes, matching the
         * constructor's parameter order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Encoder> STREAM_CODEC =
                StreamCodec.composite(
                        ItemContainerContents.STREAM_CODEC, Encoder::ghost,
                        ByteBufCodecs.BOOL, Encoder::processing,
                        ByteBufCodecs.BOOL, Encoder::substitutes,
                        Encoder::new);
    }
}
