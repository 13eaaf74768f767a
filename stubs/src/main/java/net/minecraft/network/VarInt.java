// Stand-in for Minecraft's VarInt/VarLong: 7 bits per byte, high bit set while more bytes follow.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    private VarInt() {
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    /**
     * Minecraft keeps VarLong reading and writing in a separate VarLong class; this stub puts them
     * on VarInt.
     */
    public static long readLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf writeLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
