/*
 * Reports to the client whether a submitted craft started, along with a chat component message
 * about the outcome.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S→C: the outcome of a craft request — whether it started, plus a message. */
public record CraftSubmitResultPayload(boolean started, Component message)
        implements CustomPacketPayload {

    /**
     * Registered under the craft_submit_result id in the mod's namespace.
     */
    public static final Type<CraftSubmitResultPayload> TYPE =
            new Type<>(NexusMod.id("craft_submit_result"));

    /**
     * Writes the started flag as one byte, then the message as a serialized component; the decoder
     * reads them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftSubmitResultPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, CraftSubmitResultPayload::started,
                    ComponentSerialization.TRUSTED_STREAM_CODEC,
                    CraftSubmitResultPayload::message,
                    CraftSubmitResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
