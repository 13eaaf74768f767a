/*
 * Sends a Logic Interface screen's state to the client: a container id, an active flag and three
 * lists of packed ints, longs and ints. Every field is encoded in declaration order, with list
 * elements written as VarInts or VarLongs.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server→client: the Logic Interface screen's state — the running flag plus
 * per-rule lists of packed conditions, numbers and amounts (at most 16 each).
 */
public record LogicRulesPayload(int containerId, boolean active,
                                List<Integer> packed, List<Long> number, List<Integer> amount)
        implements CustomPacketPayload {

    public static final Type<LogicRulesPayload> TYPE = new Type<>(NexusMod.id("logic_rules"));
    /**
     * Each list uses list(16), which rejects a length over 16 on both encode and decode. A sender
     * must keep every list to 16 entries or encoding fails. The three lengths are written and
     * checked independently of one another.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LogicRulesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LogicRulesPayload::containerId,
            ByteBufCodecs.BOOL, LogicRulesPayload::active,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), LogicRulesPayload::packed,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(16)), LogicRulesPayload::number,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), LogicRulesPayload::amount,
            LogicRulesPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
