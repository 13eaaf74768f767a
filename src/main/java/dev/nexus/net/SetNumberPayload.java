/*
 * Client-to-server commit of one numeric field, identified by its index, in the menu with the
 * given container id.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: commit one of a menu's editable numbers. */
public record SetNumberPayload(int containerId, int index, long value) implements CustomPacketPayload {
    public static final Type<SetNumberPayload> TYPE = new Type<>(NexusMod.id("set_number"));

    /**
     * The value is a VAR_LONG, so small numbers stay short on the wire while large counts beyond
     * int range still fit. Menus that do not take number input ignore this packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetNumberPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetNumberPayload::containerId,
            ByteBufCodecs.VAR_INT, SetNumberPayload::index,
            ByteBufCodecs.VAR_LONG, SetNumberPayload::value,
            SetNumberPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
