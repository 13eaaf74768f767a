// Stand-in for Minecraft's ExtraCodecs: only the codecs nexus_systems calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    public static final Codec<Integer> NON_NEGATIVE_INT = intRangeWithMessage(0, Integer.MAX_VALUE, "Value must be non-negative: ");
    public static final Codec<Integer> POSITIVE_INT = intRangeWithMessage(1, Integer.MAX_VALUE, "Value must be positive: ");

    private static Codec<Integer> intRangeWithMessage(int min, int max, String message) {
        return Codec.INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> message + v));
    }
}
