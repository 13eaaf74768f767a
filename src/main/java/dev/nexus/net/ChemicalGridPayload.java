/*
 * Delivers the chemical grid for the menu named by containerId as a list of entries, each pairing
 * a chemical key with its amount and a craftable flag.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.chemical.ChemicalKey;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The grid side of a chemical terminal screen: the network's chemical keys with their amounts
 * and whether each can be crafted.
 */
public record ChemicalGridPayload(int containerId, List<Entry> entries) implements CustomPacketPayload {

    /**
     * Amount is a long, so totals beyond int range survive the trip.
     */
    public record Entry(ChemicalKey key, long amount,
                        boolean craftable) {
        /**
         * Amount travels as a VarLong, so small amounts take few bytes; an amount of 5 fits in one
         * byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                StreamCodec.composite(
                        ChemicalKey.STREAM_CODEC.cast(), Entry::key,
                        ByteBufCodecs.VAR_LONG, Entry::amount,
                        ByteBufCodecs.BOOL, Entry::craftable,
                        Entry::new);
    }

    public static final Type<ChemicalGridPayload> TYPE = new Type<>(NexusMod.id("chemical_grid"));

    /**
     * The entry list has no size cap here, so every entry the sender includes is written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChemicalGridPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ChemicalGridPayload::containerId,
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), ChemicalGridPayload::entries,
                    ChemicalGridPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
