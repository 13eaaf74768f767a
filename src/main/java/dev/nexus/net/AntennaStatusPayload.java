/*
 * Carries an antenna's name, owner and status lines to the client screen, tied to one open menu by
 * containerId; the record is written and read through STREAM_CODEC and recognised by TYPE.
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

/**
 * Antenna identity and status for the screen: its {@code name}, the {@code owner} and bounded
 * player-facing {@code lines}, each a {@link Component} rendered client-side.
 */
public record AntennaStatusPayload(int containerId, String name, String owner, List<Component> lines)
        implements CustomPacketPayload {

    public static final Type<AntennaStatusPayload> TYPE = new Type<>(NexusMod.id("antenna_status"));

    /**
     * Fields go on the wire in declaration order: containerId as a VarInt, name and owner each
     * capped at 64 characters, then at most 64 component lines; a longer string or list fails to
     * encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AntennaStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AntennaStatusPayload::containerId,
                    ByteBufCodecs.stringUtf8(64), AntennaStatusPayload::name,
                    ByteBufCodecs.stringUtf8(64), AntennaStatusPayload::owner,
                    ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(64)), AntennaStatusPayload::lines,
                    AntennaStatusPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
