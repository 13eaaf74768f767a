package dev.nexus.menu;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.NbtBridge;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * The encoder state of one terminal surface: the ghost grid, the processing
 * toggle and the substitutes toggle. Changes mark the host dirty through the
 * given callback; the host persists it with {@link #save} and {@link #load}.
 */
public final class TerminalPartState {
    /** The 12 ghost slots — 9 inputs + 3 outputs. */
    final ListenedContainer ghost = TerminalHost.newGhostContainer();
    /** The processing toggle. */
    boolean processing;
    /** The substitutes toggle. */
    boolean substitutes = true;

    private final Runnable dirty;

    public TerminalPartState(Runnable dirty) {
        this.dirty = dirty;
        // Every ghost slot edit marks the host dirty. The two toggle fields do not notify on their
        // own, so whoever sets them must call changed().
        ghost.addListener(c -> dirty.run());
    }

    /** Marks the host dirty. */
    void changed() {
        dirty.run();
    }

    /** The ghost container. */
    public ListenedContainer ghost() {
        return ghost;
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag g = new CompoundTag();
        NbtBridge.saveAllItems(g, ghost.getItems(), registries);
        // These keys must match the ones read in load.
        tag.put("ghost", g);
        tag.putBoolean("processing", processing);
        tag.putBoolean("substitutes", substitutes);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Clears first, so slots absent from the saved tag end up empty rather than keeping
        // earlier items.
        ghost.clearContent();
        NbtBridge.loadAllItems(tag.getCompoundOrEmpty("ghost"), ghost.getItems(), registries);
        // A missing key reads as off.
        processing = tag.getBooleanOr("processing", false);
        // Substitutes default to on when the tag predates the key.
        substitutes = !tag.contains("substitutes") || tag.getBooleanOr("substitutes", false);
    }
}
