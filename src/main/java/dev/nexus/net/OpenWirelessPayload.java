/*
 * Client-to-server request to open the wireless terminal; it carries no fields, so the unit codec
 * writes no bytes and decoding always returns the shared INSTANCE.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: open the wireless terminal. */
public record OpenWirelessPayload() implements CustomPacketPayload {
    public static final OpenWirelessPayload INSTANCE = new OpenWirelessPayload();
    public static final Type<OpenWirelessPayload> TYPE = new Type<>(NexusMod.id("open_wireless"));
    public static final StreamCodec<ByteBuf, OpenWirelessPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
