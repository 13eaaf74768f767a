/*
 * Assembles the Interface menu. On the server it uses the block's config container and buffer
 * handler; on the client it uses freshly created empty ones that the slot sync fills in. The
 * config entries are added first as ghost slots that allow counts up to 64, the buffer slots
 * follow, then the player inventory. The index ranges in quickMoveStack depend on that order.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.InterfaceBlockEntity;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** Interface GUI: 9 ghost config slots with per-slot counts, the 9-slot
 *  buffer, and the player inventory. */
public final class InterfaceMenu extends NexusMenu {
    public static final int CONFIG_START = 0;
    public static final int BUFFER_START = 9;

    /** Server side, live config/buffer. */
    public InterfaceMenu(int id, Inventory inv, dev.nexus.blockentity.InterfaceBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.config(), be.buffer());
    }

    /** Client side. */
    public InterfaceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null,
                new dev.nexus.core.ListenedContainer(InterfaceBlockEntity.SLOTS), new ItemStackHandler(InterfaceBlockEntity.SLOTS));
    }

    private InterfaceMenu(int id, Inventory inv, BlockPos pos,
                          dev.nexus.blockentity.InterfaceBlockEntity be,
                          net.minecraft.world.Container config,
                          net.neoforged.neoforge.items.IItemHandler buffer) {
        super(NexusMenus.INTERFACE.get(), id, inv, pos, be);
        // The config ghosts come first, so their menu indices start at CONFIG_START; each one
        // accepts counts up to 64.
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) addSlot(new GhostSlot(config, i, true, 64));
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) addSlot(new SlotItemHandler(buffer, i, 0, 0));
        addPlayerInventory(inv);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Buffer slots go straight back to the player. Ghost config slots fall through to EMPTY,
        // so shift-click never moves items into or out of the config.
        if (index >= BUFFER_START && index < BUFFER_START + InterfaceBlockEntity.SLOTS) return moveToPlayer(index);
        // Player stacks only go into the buffer range.
        if (isPlayerSlot(index)) return moveFromPlayer(index, BUFFER_START, BUFFER_START + InterfaceBlockEntity.SLOTS);
        return ItemStack.EMPTY;
    }
}
