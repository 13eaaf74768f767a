// Stand-in for Minecraft's UUIDUtil: a UUID as four ints (codec) and as two longs (stream codec).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    private UUIDUtil() {
    }

    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> {
                int[] ints = stream.limit(5).toArray();
                if (ints.length != 4) return DataResult.error(() -> "Input is not a list of 4 ints: " + Arrays.toString(ints));
                return DataResult.success(uuidFromIntArray(ints));
            },
            uuid -> Arrays.stream(uuidToIntArray(uuid)));

    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, uuid) -> {
                buf.writeLong(uuid.getMostSignificantBits());
                buf.writeLong(uuid.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
