// Stand-in for Minecraft's RandomSource: a seeded random.
package net.minecraft.util;

import java.util.Random;

@FunctionalInterface
public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        return new Random(seed)::nextInt;
    }

    int nextInt(int bound);
}
