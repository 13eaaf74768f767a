package dev.nexus.core.fluid;

import dev.nexus.core.storage.ItemFilter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * Reads the fluids off an {@link ItemFilter} container — the same container
 * that holds item filters, asked a different question.
 */
public final class FluidFilters {

    private FluidFilters() {}

    /** The fluids accepted by this filter, or empty if there are none. */
    public static List<FluidKey> keys(ItemFilter filter) {
        List<FluidKey> out = new ArrayList<>();
        // Only slots 0 to 8 of the filter container are read.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = filter.container().getItem(i);
            FluidUtil.getFluidContained(stack).ifPresent(f -> {
                FluidKey k = FluidKey.of(f);
                // Items holding no fluid add nothing. A fluid seen in several slots is listed
                // once, in slot order.
                if (k != null && !out.contains(k)) out.add(k);
            });
        }
        return out;
    }

    /** Does this filter accept {@code key}? An empty filter accepts everything. */
    public static boolean matches(ItemFilter filter, FluidKey key) {
        // The key list is rebuilt from the container on every call.
        List<FluidKey> keys = keys(filter);
        return keys.isEmpty() || keys.contains(key);
    }
}
