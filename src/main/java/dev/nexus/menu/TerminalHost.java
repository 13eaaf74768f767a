package dev.nexus.menu;

import dev.nexus.blockentity.SharedCraftingGrid;
import dev.nexus.core.ListenedContainer;

/**
 * The state a terminal menu needs from its host: the crafting grid, the
 * ghost container, the pattern slots, the processing toggle and the
 * substitutes toggle.
 */
public interface TerminalHost {

    /** Input ghost slots. */
    int GHOST_INPUTS = 9;

    /** Output ghost slots. */
    int GHOST_OUTPUTS = 3;

    /** Stack limit of a ghost slot. */
    int MAX_GHOST_COUNT = 99;

    /** A 12-slot {@link ListenedContainer} capped at {@link #MAX_GHOST_COUNT}. */
    static ListenedContainer newGhostContainer() {
        // Inputs come first (0 to 8), then outputs (9 to 11), for 12 slots in all.
        return new ListenedContainer(GHOST_INPUTS + GHOST_OUTPUTS) {
            @Override
            public int getMaxStackSize() {
                // Lets a ghost amount reach 99, above the usual 64 stack limit.
                return MAX_GHOST_COUNT;
            }
        };
    }

    /** The crafting grid. */
    SharedCraftingGrid grid();

    /** The ghost slots, inputs followed by outputs. */
    ListenedContainer ghost();

    /** The pattern slots. */
    ListenedContainer patterns();

    /** The processing toggle. */
    boolean isProcessing();

    /** Sets the processing toggle. */
    void setProcessing(boolean value);

    /** The substitutes toggle. */
    boolean substitutes();

    /** Sets the substitutes toggle. */
    void setSubstitutes(boolean value);
}
