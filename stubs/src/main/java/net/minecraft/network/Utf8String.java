// Stand-in for Minecraft's Utf8String: a VarInt byte length, then UTF-8 bytes; both sides check the length.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {
    }

    public static String read(ByteBuf buf, int maxLength) {
        int bytes = VarInt.read(buf);
        // Bad lengths throw IllegalStateException in this stub, unlike Minecraft, which throws
        // Netty's DecoderException.
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > buf.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + bytes + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + bytes);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void write(ByteBuf buf, CharSequence value, int maxLength) {
        // Oversized strings throw IllegalStateException here, where Minecraft throws Netty's
        // EncoderException.
        if (value.length() > maxLength) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
