/*
 * Sends a grid view for one container from server to client as a list of GridEntry records, plus a
 * flag saying whether that list is complete. The wire form is a VarInt container id, a boolean,
 * then the length-prefixed entries, each encoded with GridEntry's codec.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server→client: the grid view. {@code full} marks whether {@code entries}
 * is the complete list.
 */
public record GridUpdatePayload(int containerId, boolean full, List<GridEntry> entries)
        implements CustomPacketPayload {

    public static final Type<GridUpdatePayload> TYPE = new Type<>(NexusMod.id("grid_update"));
    /**
     * ByteBufCodecs.list() with no argument sets no element limit, unlike the list(16) caps in
     * LogicRulesPayload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GridUpdatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GridUpdatePayload::containerId,
            ByteBufCodecs.BOOL, GridUpdatePayload::full,
            GridEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), GridUpdatePayload::entries,
            GridUpdatePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
