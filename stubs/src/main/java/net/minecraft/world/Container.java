// Stand-in for Minecraft's Container: only what nexus_systems calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    /**
     * Minecraft's Container leaves stillValid abstract; this stub lets every player use it.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    void clearContent();
}
