package dev.nexus.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Helpers shared across every system's tests. */
public final class Tests {
    private Tests() {}

    /** The block entity at relative {@code pos} in a test-built structure. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T be(GameTestHelper h, BlockPos pos) {
        BlockEntity be = h.getLevel().getBlockEntity(h.absolutePos(pos));
        // A missing entity fails the test; the message gives the relative position.
        if (be == null) {
            throw new IllegalStateException("no block entity at " + pos);
        }
        // Unchecked: a wrong T fails as ClassCastException where the caller assigns the result.
        return (T) be;
    }
}
