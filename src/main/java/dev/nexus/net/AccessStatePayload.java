package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A read-only view of an access list for the screen. {@link #canEdit} tells the display whether
 * to enable the management controls; {@link #everyone} is the public rights bitmask and each
 * {@link Entry} carries a player's {@link Entry#name name} plus rights bitmask.
 */
public record AccessStatePayload(int containerId, String owner, boolean canEdit, int everyone,
                                 List<Entry> players) implements CustomPacketPayload {

    public static final Type<AccessStatePayload> TYPE = new Type<>(NexusMod.id("access_state"));

    /** One listed player: their UUID, a display name, and rights. */
    public record Entry(UUID id, String name, int flags) {
        /**
         * Each entry goes out as UUID, then name (at most 64 characters), then rights, and is read
         * back in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, Entry::id,
                        ByteBufCodecs.stringUtf8(64), Entry::name,
                        ByteBufCodecs.VAR_INT, Entry::flags,
                        Entry::new);
    }

    /**
     * The owner string has the same 64-character limit. The players list is capped at 256 entries.
     * A longer list fails to encode rather than being cut, so the sender has to trim it first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AccessStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AccessStatePayload::containerId,
                    ByteBufCodecs.stringUtf8(64), AccessStatePayload::owner,
                    ByteBufCodecs.BOOL, AccessStatePayload::canEdit,
                    ByteBufCodecs.VAR_INT, AccessStatePayload::everyone,
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list(256)), AccessStatePayload::players,
                    AccessStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
