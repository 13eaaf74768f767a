// Stand-in for Minecraft's ExtraCodecs: only the codecs nexus_systems calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Integer> POSITIVE_INT = Codec.INT.validate(v -> v > 0 ? DataResult.success(v)
            : DataResult.error(() -> "Value must be positive: " + v));

    private ExtraCodecs() {
    }
}
