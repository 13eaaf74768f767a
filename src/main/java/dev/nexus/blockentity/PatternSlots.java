package dev.nexus.blockentity;

import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Pattern storage for one crafter: each slot holds a single encoded pattern of
 * the matching kind (processing or not). The decoded, de-duplicated patterns are
 * cached until the contents change or are loaded.
 */
public final class PatternSlots extends ItemStackHandler {
    /**
     * Decides which kind of encoded pattern these slots accept.
     */
    private final boolean processing;
    private final Runnable onChange;
    private List<PatternDetails> decoded;

    public PatternSlots(int size, boolean processing, Runnable onChange) {
        super(size);
        this.processing = processing;
        this.onChange = onChange;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Accepted only if the stack is an encoded pattern carrying a component whose processing
        // flag matches this handler.
        if (!stack.is(NexusItems.ENCODED_PATTERN.get())) {
            return false;
        }
        EncodedPattern p = stack.get(NexusComponents.ENCODED_PATTERN.get());
        return p != null && p.processing() == processing;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    protected void onContentsChanged(int slot) {
        decoded = null; // fresh decode next read
        onChange.run(); // notify the owner
    }

    @Override
    protected void onLoad() {
        // Loading replaces all slots without calling onContentsChanged, so the cache is dropped
        // here. The owner is not notified.
        decoded = null;
    }

    /** Every distinct pattern decoded from these slots, in slot order. */
    public List<PatternDetails> decoded(Level level) {
        // Built lazily and kept until the contents change. Later calls return the cached list even
        // when given a different level. Duplicates are removed by equals.
        if (decoded == null) {
            List<PatternDetails> list = new ArrayList<>();
            for (int i = 0; i < getSlots(); i++) {
                for (PatternDetails d : PatternDetails.decodeAll(
                        getStackInSlot(i).get(NexusComponents.ENCODED_PATTERN.get()), level)) {
                    if (!list.contains(d)) {
                        list.add(d);
                    }
                }
            }
            // List.copyOf yields an unmodifiable list, so callers cannot alter the cache.
            decoded = List.copyOf(list);
        }
        return decoded;
    }
}
