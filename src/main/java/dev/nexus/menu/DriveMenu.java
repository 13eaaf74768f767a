/*
 * Lets a player move storage cells into and out of a drive's ten slots. On the server the block
 * entity's cell handler backs the slots; the client builds its own handler that accepts only
 * cells, one per slot. Shift-clicks move items between the cell slots and the player inventory.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** The drive's screen: ten cell slots, each holding one storage cell, and the player inventory. */
public final class DriveMenu extends NexusMenu {
    public DriveMenu(int id, Inventory inv, DriveBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.cells());
    }

    public DriveMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(
                id,
                inv,
                buf.readBlockPos(),
                null,
                new ItemStackHandler(10) {
                    @Override
                    public boolean isItemValid(int slot, ItemStack stack) {
                        // Only items that DriveBlockEntity.isCell accepts can be placed on this
                        // side.
                        return DriveBlockEntity.isCell(stack);
                    }

                    @Override
                    public int getSlotLimit(int slot) {
                        return 1;
                    }
                });
    }

    private DriveMenu(
            int id, Inventory inv, BlockPos pos, DriveBlockEntity be, IItemHandler cells) {
        super(NexusMenus.DRIVE.get(), id, inv, pos, be);
        // The ten cell slots take indices 0 to 9, before the player inventory; the bound of 10 in
        // quickMoveStack depends on this.
        for (int i = 0; i < 10; i++) {
            addSlot(new SlotItemHandler(cells, i, 0, 0));
        }
        addPlayerInventory(inv);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Cell slots empty into the player; player items are offered to the ten cell slots, where
        // each slot's handler decides what fits.
        if (index < 10) {
            return moveToPlayer(index);
        }
        return moveFromPlayer(index, 0, 10);
    }
}
