package dev.nexus.core.storage;

import dev.nexus.core.ListenedContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A nine-slot item whitelist: up to {@value #SLOTS} items decide which items pass.
 * An empty filter matches everything.
 *
 * <p>The slots are a {@link ListenedContainer}, so a GUI screen can bind them as ordinary
 * {@code Slot}s. The {@code onChange} callback runs whenever the container reports a change.
 */
public final class ItemFilter {
    public static final int SLOTS = 9;

    private final ListenedContainer slots;

    public ItemFilter(Runnable onChange) {
        slots = new ListenedContainer(SLOTS);
        // The container passed to the listener is ignored, and every change reports through the
        // one callback.
        slots.addListener(c -> onChange.run());
    }

    /** The backing container, for binding to a GUI menu's {@code Slot}s. */
    public ListenedContainer container() {
        return slots;
    }

    /** Whether the filter holds nothing — i.e. it matches everything. */
    public boolean isEmpty() {
        return slots.isEmpty();
    }

    /** Whether {@code key} passes the filter: an empty filter matches all; otherwise it must match a slot. */
    public boolean matches(ItemKey key) {
        // This shortcut is what makes an empty filter a pass-all rather than a block-all.
        if (slots.isEmpty()) return true;
        for (int i = 0; i < SLOTS; i++) {
            // Count is ignored, and empty slots never match, so gaps between filter items are
            // harmless.
            if (key.matches(slots.getItem(i))) return true;
        }
        return false;
    }

    /** The filter item in {@code slot} as an {@link ItemKey}, or {@code null} when that slot is empty. */
    public ItemKey keyAt(int slot) {
        // ItemKey.of yields null for an empty slot, so callers must check.
        return ItemKey.of(slots.getItem(slot));
    }

    /** Writes the filter slots into a new tag. */
    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        dev.nexus.core.NbtBridge.saveAllItems(tag, slots.getItems(), registries);
        return tag;
    }

    /**
     * Clears every slot to {@link ItemStack#EMPTY}, then restores the saved items from {@code tag}.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing first means any slot the tag leaves untouched ends up empty instead of keeping
        // an earlier item.
        for (int i = 0; i < SLOTS; i++) slots.getItems().set(i, net.minecraft.world.item.ItemStack.EMPTY);
        dev.nexus.core.NbtBridge.loadAllItems(tag, slots.getItems(), registries);
    }
}
