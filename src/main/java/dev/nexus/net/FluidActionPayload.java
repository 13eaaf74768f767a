/*
 * Sends a fluid terminal action for the menu named by containerId, with an optional fluid key; the
 * action is a bare integer whose meaning sender and handler must share.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.fluid.FluidKey;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A fluid terminal control action; {@link #key} optionally names the fluid the action applies to.
 */
public record FluidActionPayload(int containerId, int action, Optional<FluidKey> key)
        implements CustomPacketPayload {

    public static final Type<FluidActionPayload> TYPE =
            new Type<>(NexusMod.id("fluid_action"));

    /**
     * An absent key is written as a single false flag and read back as Optional.empty(); a present
     * key follows its flag using FluidKey's own codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FluidActionPayload::containerId,
                    ByteBufCodecs.VAR_INT, FluidActionPayload::action,
                    ByteBufCodecs.optional(FluidKey.STREAM_CODEC), FluidActionPayload::key,
                    FluidActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
