// Stand-in for Minecraft's UniformInt: an int drawn evenly from [min, max].
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class UniformInt extends IntProvider {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static UniformInt of(int min, int max) {
        if (max < min) throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + min + ", max_inclusive: " + max);
        return new UniformInt(min, max);
    }

    @Override
    public int sample(RandomSource random) {
        return random.nextIntBetweenInclusive(min, max);
    }

    @Override
    public int getMinValue() {
        return min;
    }

    @Override
    public int getMaxValue() {
        return max;
    }
}
