package dev.nexus.integration.curios;

import dev.nexus.item.WirelessTerminalItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Curios wireless terminal resolution. Returns the stack in an equipped Curios slot, or an empty
 * stack when Curios has no inventory for the player or the slot index is out of range.
 */
public final class CuriosTerminals {

    private CuriosTerminals() {}

    /**
     * A negative or out-of-range index, including the -1 that find returns, yields the empty stack
     * rather than throwing.
     */
    public static ItemStack get(Player player, int slot) {
        return CuriosApi.getCuriosInventory(player)
                .map(inventory -> {
                    IItemHandlerModifiable equipped = inventory.getEquippedCurios();
                    // Checked against the current slot count, so an index kept from an earlier
                    // find call still stays in bounds.
                    if (slot < 0 || slot >= equipped.getSlots()) {
                        return ItemStack.EMPTY;
                    }
                    return equipped.getStackInSlot(slot);
                })
                .orElse(ItemStack.EMPTY);
    }

    /** Index of the first equipped wireless terminal, or -1 if none is equipped. */
    public static int find(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .map(inventory -> {
                    IItemHandlerModifiable equipped = inventory.getEquippedCurios();
                    // Slots are scanned in order, so the lowest-index terminal is returned and any
                    // later ones are ignored.
                    for (int i = 0; i < equipped.getSlots(); i++) {
                        if (equipped.getStackInSlot(i).getItem() instanceof WirelessTerminalItem) {
                            return i;
                        }
                    }
                    return -1;
                })
                .orElse(-1);
    }
}
