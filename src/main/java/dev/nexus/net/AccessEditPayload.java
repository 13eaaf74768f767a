package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An access-management action on an open menu. {@link #op} picks the operation
 * ({@link #SET}/{@link #REMOVE}/{@link #ADD} a player, {@link #EVERYONE} for the public rights,
 * {@link #CLAIM} to claim ownership); {@link #player} and {@link #name} identify the target and
 * {@code flags} carries the rights bitmask.
 */
public record AccessEditPayload(int containerId, int op, Optional<UUID> player, String name, int flags)
        implements CustomPacketPayload {

    /**
     * Op codes travel as a VAR_INT, so these numbers are the wire format. Renumbering them breaks
     * any peer that expects the old values.
     */
    public static final int SET = 0;
    public static final int REMOVE = 1;
    public static final int ADD = 2;
    public static final int EVERYONE = 3;
    public static final int CLAIM = 4;

    public static final Type<AccessEditPayload> TYPE = new Type<>(NexusMod.id("access_edit"));

    /**
     * Fields are written and read in this order. The player UUID is optional, and a name over 64
     * characters fails to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AccessEditPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AccessEditPayload::containerId,
                    ByteBufCodecs.VAR_INT, AccessEditPayload::op,
                    ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), AccessEditPayload::player,
                    ByteBufCodecs.stringUtf8(64), AccessEditPayload::name,
                    ByteBufCodecs.VAR_INT, AccessEditPayload::flags,
                    AccessEditPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
