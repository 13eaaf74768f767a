/*
 * Sends what an Interface screen displays from server to client: the rows, the total row count and
 * the scroll offset. Each Row carries a block position, an icon stack, a chat component label and
 * a processing flag. The outer codec writes three VarInts and then the row list, and
 * Row.STREAM_CODEC encodes each row in its field order.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Server→client: the rows a client Interface screen shows, together with the
 * total row count and the scroll offset.
 */
public record InterfaceRowsPayload(int containerId, int totalRows, int scroll, List<Row> rows)
        implements CustomPacketPayload {

    /** One row's display data. */
    public record Row(BlockPos pos, ItemStack icon, Component label, boolean processing) {
        /**
         * OPTIONAL_STREAM_CODEC accepts an empty ItemStack as the icon, which the plain stack
         * codec refuses to encode. The label is sent as a full chat component through
         * ComponentSerialization's codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Row> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Row::pos,
                ItemStack.OPTIONAL_STREAM_CODEC, Row::icon,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Row::label,
                ByteBufCodecs.BOOL, Row::processing,
                Row::new);
    }

    public static final Type<InterfaceRowsPayload> TYPE =
            new Type<>(NexusMod.id("interface_rows"));
    /**
     * totalRows and scroll are sent separately from rows, so rows may hold fewer entries than
     * totalRows. The list length comes from its own prefix, not from either number.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InterfaceRowsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, InterfaceRowsPayload::containerId,
                    ByteBufCodecs.VAR_INT, InterfaceRowsPayload::totalRows,
                    ByteBufCodecs.VAR_INT, InterfaceRowsPayload::scroll,
                    Row.STREAM_CODEC.apply(ByteBufCodecs.list()), InterfaceRowsPayload::rows,
                    InterfaceRowsPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
