/*
 * Defines a custom packet payload that carries a text edit for an open container: the container
 * id, an index, and a string. STREAM_CODEC writes these fields in declared order.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetTextPayload(int containerId, int index, String text) implements CustomPacketPayload {
    public static final Type<SetTextPayload> TYPE = new Type<>(NexusMod.id("set_text"));
    /**
     * stringUtf8(64) sets a 64-character limit on the text, and the codec refuses longer strings
     * when it encodes or decodes them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetTextPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetTextPayload::containerId,
            ByteBufCodecs.VAR_INT, SetTextPayload::index,
            ByteBufCodecs.stringUtf8(64), SetTextPayload::text,
            SetTextPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
