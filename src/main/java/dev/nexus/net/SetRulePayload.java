/*
 * Defines a custom packet payload that carries a rule setting for an open container: the container
 * id, a rule number, and a min and max bound. STREAM_CODEC writes these fields in declared order,
 * using var-ints for the two ints and var-longs for the two bounds.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetRulePayload(int containerId, int rule, long min, long max) implements CustomPacketPayload {
    public static final Type<SetRulePayload> TYPE = new Type<>(NexusMod.id("set_rule"));
    /**
     * VAR_LONG keeps small non-negative bounds to a few bytes. A negative bound still round-trips,
     * but it takes the full ten bytes because the encoding shifts without sign.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetRulePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetRulePayload::containerId,
            ByteBufCodecs.VAR_INT, SetRulePayload::rule,
            ByteBufCodecs.VAR_LONG, SetRulePayload::min,
            ByteBufCodecs.VAR_LONG, SetRulePayload::max,
            SetRulePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
