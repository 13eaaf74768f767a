// Stand-in for Minecraft's NbtIo: the binary form of a tag (type id, then payload) on a netty ByteBuf.
package net.minecraft.nbt;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Writes to a netty ByteBuf; Minecraft's writeAnyTag writes to a DataOutput.
     */
    public static void writeAnyTag(Tag tag, ByteBuf out) {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) writePayload(tag, out);
    }

    /**
     * Only a depth limit guards reading here; Minecraft's readAnyTag reads from a DataInput and
     * also caps the total bytes read through an NbtAccounter.
     */
    public static Tag readAnyTag(ByteBuf in) {
        byte id = in.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, in, 0);
    }

    /**
     * Writes standard UTF-8 with a two-byte length and does not check that length; Minecraft uses
     * DataOutput.writeUTF, which writes modified UTF-8 and throws above 65535 bytes.
     */
    private static void writeString(String s, ByteBuf out) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.writeBytes(b);
    }

    private static String readString(ByteBuf in) {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writePayload(Tag tag, ByteBuf out) {
        if (tag instanceof ByteTag t) out.writeByte(t.value());
        else if (tag instanceof IntTag t) out.writeInt(t.value());
        else if (tag instanceof LongTag t) out.writeLong(t.value());
        else if (tag instanceof FloatTag t) out.writeFloat(t.value());
        else if (tag instanceof DoubleTag t) out.writeDouble(t.value());
        else if (tag instanceof StringTag t) writeString(t.value(), out);
        else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.size());
            for (int v : t.getAsIntArray()) out.writeInt(v);
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.size());
            for (long v : t.getAsLongArray()) out.writeLong(v);
        } else if (tag instanceof ListTag t) {
            // Writes the count, then each element's own id and payload; Minecraft writes one
            // element id for the whole list, then the count.
            out.writeInt(t.size());
            for (Tag e : t) writeAnyTag(e, out);
        } else if (tag instanceof CompoundTag t) {
            for (Map.Entry<String, Tag> e : t.entrySet()) {
                out.writeByte(e.getValue().getId());
                writeString(e.getKey(), out);
                writePayload(e.getValue(), out);
            }
            out.writeByte(Tag.TAG_END);
        } else {
            throw new IllegalArgumentException("Unknown tag " + tag);
        }
    }

    private static Tag readPayload(byte id, ByteBuf in, int depth) {
        if (depth > 512) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readString(in));
            case Tag.TAG_INT_ARRAY: {
                int[] v = new int[checkedSize(in, 4)];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] v = new long[checkedSize(in, 8)];
                for (int i = 0; i < v.length; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            case Tag.TAG_LIST: {
                int n = checkedSize(in, 1);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in.readByte(), in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != Tag.TAG_END) {
                    String key = readString(in);
                    c.put(key, readPayload(type, in, depth + 1));
                }
                return c;
            }
            default:
                throw new IllegalStateException("Invalid tag id: " + id);
        }
    }

    private static int checkedSize(ByteBuf in, int bytesEach) {
        int n = in.readInt();
        if (n < 0 || (long) n * bytesEach > in.readableBytes()) throw new IllegalStateException("Tag size out of bounds: " + n);
        return n;
    }
}
