/*
 * Client-to-server edit of one logic-controller rule, carried as raw numbers that the receiving
 * menu interprets.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: set one rule of a logic controller in plain numeric terms. */
public record SetLogicRulePayload(int containerId, int rule, int condition, long number, int action,
                                  int amount) implements CustomPacketPayload {
    public static final Type<SetLogicRulePayload> TYPE = new Type<>(NexusMod.id("set_logic_rule"));

    /**
     * Fields are written in the order listed here, and both sides must agree on it. Every int
     * field uses VAR_INT, so small indexes take a single byte. The comparison number uses VAR_LONG
     * so it can exceed int range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetLogicRulePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetLogicRulePayload::containerId,
            ByteBufCodecs.VAR_INT, SetLogicRulePayload::rule,
            ByteBufCodecs.VAR_INT, SetLogicRulePayload::condition,
            ByteBufCodecs.VAR_LONG, SetLogicRulePayload::number,
            ByteBufCodecs.VAR_INT, SetLogicRulePayload::action,
            ByteBufCodecs.VAR_INT, SetLogicRulePayload::amount,
            SetLogicRulePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
