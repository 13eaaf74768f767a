/*
 * Carries a fluid grid snapshot for one open container from server to client, where each Entry
 * pairs a FluidKey with an amount and a craftable flag. The codec writes the container id as a
 * VarInt and then the length-prefixed entry list. Each entry is written as key, VarLong amount and
 * boolean, and is read back in that order into a new record.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.fluid.FluidKey;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server→client: fluid grid snapshot. */
public record FluidGridPayload(int containerId, List<Entry> entries) implements CustomPacketPayload {

    public record Entry(FluidKey key, long amount, boolean craftable) {
        /**
         * The three fields are written and read in the listed order, and decoding calls the
         * canonical constructor. Adding or reordering a field therefore means changing both the
         * record and this composite.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                FluidKey.STREAM_CODEC, Entry::key,
                ByteBufCodecs.VAR_LONG, Entry::amount,
                ByteBufCodecs.BOOL, Entry::craftable,
                Entry::new);
    }

    /**
     * TYPE's id is what this payload is registered and matched under, so it has to stay distinct
     * from the other payload ids.
     */
    public static final Type<FluidGridPayload> TYPE = new Type<>(NexusMod.id("fluid_grid"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidGridPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FluidGridPayload::containerId,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), FluidGridPayload::entries,
            FluidGridPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
