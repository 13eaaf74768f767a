/*
 * Sends one client interaction with a grid screen to the server: the container id, an action
 * number and an optional ItemKey target. Both ints go out as VarInts. The key follows behind a
 * presence flag, so an empty Optional costs one boolean on the wire.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.storage.ItemKey;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client→server: an interaction against the grid. {@code key} is the
 * target entry, if any.
 */
public record GridActionPayload(int containerId, int action, Optional<ItemKey> key)
        implements CustomPacketPayload {

    public static final Type<GridActionPayload> TYPE = new Type<>(NexusMod.id("grid_action"));
    /**
     * Fields are encoded in declaration order and decoded through the canonical constructor. The
     * key has to be a non-null Optional, because the optional codec only distinguishes present
     * from empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GridActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GridActionPayload::containerId,
            ByteBufCodecs.VAR_INT, GridActionPayload::action,
            ByteBufCodecs.optional(ItemKey.STREAM_CODEC), GridActionPayload::key,
            GridActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
