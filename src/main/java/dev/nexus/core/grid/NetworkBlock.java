package dev.nexus.core.grid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Implemented by blocks that participate in cable networks.
 *
 * <p>Two network blocks are linked iff both endpoints answer {@code true} to {@link #connectsOn}
 * for their shared face, <em>and</em> both endpoints accept the other through {@link #linksWith}.
 */
public interface NetworkBlock {

    /**
     * Whether {@code state} can form a network link across {@code side}.
     */
    boolean connectsOn(BlockState state, Direction side);

    /**
     * Face-link gate with block positions. The default defers to
     * {@link #connectsOn(BlockState, Direction)}.
     */
    default boolean connectsOn(BlockGetter level, BlockPos pos, BlockState state, Direction side) {
        // The default ignores level and pos, so only the blockstate and side decide.
        return connectsOn(state, side);
    }

    /**
     * Per-node veto for a resolved link, given both endpoint blockstates. A {@code true} answer
     * at both endpoints keeps the link; the default is {@code true}.
     */
    default boolean linksWith(BlockState self, BlockState other) {
        // Either endpoint can veto a link by returning false, even when both faces connect.
        return true;
    }
}
