/*
 * Server-to-client list of status lines for a router screen; the container id lets the client tie
 * the lines to the screen it has open.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the status lines shown for a router menu. */
public record RouterStatusPayload(
        int containerId,
        List<Component> lines
) implements CustomPacketPayload {
    public static final Type<RouterStatusPayload> TYPE =
            new Type<>(NexusMod.id("router_status"));

    /**
     * Lines are written with the component stream codec, and the list codec caps them at 64
     * entries. The registry-aware buffer type is required because component encoding uses registry
     * data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RouterStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RouterStatusPayload::containerId,
                    ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(64)),
                    RouterStatusPayload::lines,
                    RouterStatusPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
