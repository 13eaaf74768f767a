// Stand-in for NeoForge's IItemHandler: only what nexus_systems calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what was not inserted; with simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was (or would be) taken out. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
