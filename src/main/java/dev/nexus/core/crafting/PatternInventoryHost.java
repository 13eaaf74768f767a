package dev.nexus.core.crafting;

import dev.nexus.blockentity.PatternSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A pattern host that keeps its patterns in {@link PatternSlots}.
 */
public interface PatternInventoryHost extends PatternHost {

    /**
     * The pattern slots.
     */
    PatternSlots patterns();

    /**
     * Position of the host.
     */
    BlockPos hostPos();

    /**
     * Name shown for the host.
     */
    Component hostLabel();

    /**
     * Icon shown for the host.
     */
    ItemStack hostIcon();

    /**
     * Whether the host accepts processing patterns.
     */
    boolean acceptsProcessing();
}
