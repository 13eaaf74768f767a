package dev.nexus.net;

import dev.nexus.core.storage.ItemKey;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One item in the synced view: its key, total amount, and craftability. */
public record GridEntry(ItemKey key, long amount, boolean craftable) {

    /**
     * This has the same layout as FluidGridPayload.Entry but is keyed by ItemKey. The field order
     * here is the wire order for both ends.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GridEntry> STREAM_CODEC = StreamCodec.composite(
            ItemKey.STREAM_CODEC, GridEntry::key,
            ByteBufCodecs.VAR_LONG, GridEntry::amount,
            ByteBufCodecs.BOOL, GridEntry::craftable,
            GridEntry::new);
}
