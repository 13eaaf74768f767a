/*
 * Server-to-client message naming the tablet page the client should open; the codec writes only
 * the page string.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: open the tablet at {@code page}. */
public record OpenTabletPayload(String page) implements CustomPacketPayload {
    public static final Type<OpenTabletPayload> TYPE = new Type<>(NexusMod.id("open_tablet"));

    /**
     * The string is limited to 64 characters, so a longer page name fails to encode instead of
     * being cut short.
     */
    public static final StreamCodec<ByteBuf, OpenTabletPayload> STREAM_CODEC =
            ByteBufCodecs.stringUtf8(64).map(OpenTabletPayload::new, OpenTabletPayload::page);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
