package dev.nexus.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.nexus.core.transfer.Caps;
import dev.nexus.registry.NexusComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The address card — names a block position and face that has an item inventory.
 *
 * <p>Shift+right-click a block to bind its position and clicked face into the stack's address data
 * component. A bound card renders with the enchant glint. Shift+right-click in air clears the binding.
 */
public final class AddressCardItem extends Item {

    /** Dimension + position + face of the block an address card names. */
    public record Address(GlobalPos pos, Direction face) {
        /**
         * CODEC saves the address under the field names "pos" and "face", and STREAM_CODEC carries
         * it over the network. Both must list the record's components in the same order.
         */
        public static final Codec<Address> CODEC = RecordCodecBuilder.create(i -> i.group(
                GlobalPos.CODEC.fieldOf("pos").forGetter(Address::pos),
                Direction.CODEC.fieldOf("face").forGetter(Address::face)
        ).apply(i, Address::new));
        public static final StreamCodec<RegistryFriendlyByteBuf, Address> STREAM_CODEC =
                StreamCodec.composite(
                        GlobalPos.STREAM_CODEC.cast(), Address::pos,
                        Direction.STREAM_CODEC.cast(), Address::face,
                        Address::new);
    }

    public AddressCardItem(Properties props) {
        super(props);
    }

    /**
     * Shift+right-click on a block: if the clicked face exposes an item inventory, bind its position and
     * face to one card. From a larger stack a single card is split off and given to the player (or dropped).
     */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player p = ctx.getPlayer();
        // Without a player or without sneaking this returns PASS, so ordinary block interaction
        // proceeds.
        if (p == null || !p.isShiftKeyDown()) return InteractionResult.PASS;
        Level level = ctx.getLevel();
        // The client only reports success; the check and the binding happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        Direction face = ctx.getClickedFace();
        // A face with no item inventory is refused, and the card stays untouched.
        if (Caps.items(level, ctx.getClickedPos(), face) == null) {
            p.sendOverlayMessage(Component.translatable("nexus_systems.address.no_inventory")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        Address addr = new Address(GlobalPos.of(level.dimension(), ctx.getClickedPos()), face);
        ItemStack held = ctx.getItemInHand();
        // A single card is bound in place. From a larger stack one card is split off: with 5 held,
        // 4 stay blank in hand and 1 bound card is handed out.
        ItemStack bind = held.getCount() > 1 ? held.split(1) : held;
        bind.set(NexusComponents.ADDRESS.get(), addr);
        // Only a split-off card needs a new home. It goes into the inventory, or is dropped at the
        // player if that is full.
        if (bind != held && !p.getInventory().add(bind)) p.drop(bind, false);
        p.sendOverlayMessage(Component.translatable("nexus_systems.address.linked",
                level.getBlockState(ctx.getClickedPos()).getBlock().getName(), describe(addr))
                .withStyle(ChatFormatting.GREEN));
        return InteractionResult.CONSUME;
    }

    /** Shift+right-click in air clears the binding, resetting the card to its blank state. */
    @Override
    public InteractionResult use(Level level, Player p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        // Without sneaking, or with a blank card, nothing happens and the use passes on.
        if (!p.isShiftKeyDown() || !stack.has(NexusComponents.ADDRESS.get())) {
            return InteractionResult.PASS;
        }
        // The address is removed on the server only, while both sides return SUCCESS.
        if (!level.isClientSide()) {
            stack.remove(NexusComponents.ADDRESS.get());
            p.sendOverlayMessage(Component.translatable("nexus_systems.address.cleared"));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Shows the coordinates plus a face name from the key "nexus_systems.direction." followed by
     * the face's serialized name, e.g. "north".
     */
    public static Component describe(Address a) {
        BlockPos pos = a.pos().pos();
        return Component.translatable("nexus_systems.address.where",
                pos.getX(), pos.getY(), pos.getZ(),
                Component.translatable("nexus_systems.direction." + a.face().getSerializedName()));
    }

    /** Render the glint whenever an address is bound. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return stack.has(NexusComponents.ADDRESS.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> add, TooltipFlag flag) {
        Address a = stack.get(NexusComponents.ADDRESS.get());
        if (a == null) {
            add.accept(Component.translatable("nexus_systems.tooltip.address_card.blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        add.accept(describe(a).copy().withStyle(ChatFormatting.AQUA));
        // The dimension id line is added only for positions outside the overworld.
        if (!a.pos().dimension().equals(Level.OVERWORLD)) {
            add.accept(Component.literal(a.pos().dimension().identifier().toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        add.accept(Component.translatable("nexus_systems.tooltip.address_card.where")
                .withStyle(ChatFormatting.GRAY));
    }

}
