/*
 * Gives the screen a menu's energy figures, the stored amount, capacity and input, keyed by
 * containerId.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The energy state for the screen: stored amount, capacity and input. */
public record EnergyStatusPayload(int containerId, long stored, long capacity, long input)
        implements CustomPacketPayload {

    /**
     * Recognised on the wire by the energy_status id.
     */
    public static final Type<EnergyStatusPayload> TYPE =
            new Type<>(NexusMod.id("energy_status"));

    /**
     * All three figures are VarLongs, so values past int range are kept; a non-negative value
     * below 128 takes one byte, while a negative one takes ten.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EnergyStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, EnergyStatusPayload::containerId,
                    ByteBufCodecs.VAR_LONG, EnergyStatusPayload::stored,
                    ByteBufCodecs.VAR_LONG, EnergyStatusPayload::capacity,
                    ByteBufCodecs.VAR_LONG, EnergyStatusPayload::input,
                    EnergyStatusPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
