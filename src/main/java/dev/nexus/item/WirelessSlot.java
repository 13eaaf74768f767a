package dev.nexus.item;

import dev.nexus.integration.curios.CuriosTerminals;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Addresses of a wireless terminal on a player: the two hands, inventory slots (offset by
 * {@link #INVENTORY}) and Curios slots (offset by {@link #CURIOS}).
 */
public final class WirelessSlot {

    private WirelessSlot() {}

    /** Main hand. */
    public static final int MAIN_HAND = 0;

    /** Off hand. */
    public static final int OFF_HAND = 1;

    /** Offset of Curios slot addresses. */
    public static final int CURIOS = 1000;

    /** Offset of player-inventory slot addresses. */
    public static final int INVENTORY = 100;

    /** The address of the given hand. */
    public static int of(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? MAIN_HAND : OFF_HAND;
    }

    /** The item at an address, or empty if the address doesn't resolve. */
    public static ItemStack get(Player player, int where) {
        if (where == MAIN_HAND) return player.getMainHandItem();
        if (where == OFF_HAND) return player.getOffhandItem();
        // Without Curios loaded, Curios addresses resolve to empty instead of touching
        // CuriosTerminals.
        if (where >= CURIOS) {
            return curiosLoaded() ? CuriosTerminals.get(player, where - CURIOS) : ItemStack.EMPTY;
        }

        // Addresses from 2 to 99 give a negative i and resolve to empty.
        int i = where - INVENTORY;
        // Out-of-range addresses resolve to empty.
        return i >= 0 && i < player.getInventory().getContainerSize()
                ? player.getInventory().getItem(i) : ItemStack.EMPTY;
    }

    /**
     * Index of the addressed item in the player's inventory: hands map to their inventory
     * cells, Curios slots have none and give -1.
     */
    public static int inventoryIndex(Player player, int where) {
        if (where == MAIN_HAND) return player.getInventory().getSelectedSlot();
        if (where == OFF_HAND) return Inventory.SLOT_OFFHAND;
        // No range check is done here: addresses from 2 to 99 give a negative index, like Curios
        // do.
        return where >= CURIOS ? -1 : where - INVENTORY;
    }

    /**
     * The address of a wireless terminal on the player, or -1: main hand, off hand, Curios,
     * and finally the main inventory.
     */
    public static int find(Player player) {
        if (player.getMainHandItem().getItem() instanceof WirelessTerminalItem) return MAIN_HAND;
        if (player.getOffhandItem().getItem() instanceof WirelessTerminalItem) return OFF_HAND;
        if (curiosLoaded()) {
            int reference = CuriosTerminals.find(player);
            if (reference >= 0) return CURIOS + reference;
        }

        // Only non-equipment items are searched, so armor and the off hand are not reached again
        // here. The selected hotbar slot was already found as MAIN_HAND.
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            if (player.getInventory().getNonEquipmentItems().get(i).getItem() instanceof WirelessTerminalItem) {
                return INVENTORY + i;
            }
        }

        return -1;
    }

    /** Whether Curios is loaded; everything that touches {@link CuriosTerminals} checks this first. */
    private static boolean curiosLoaded() {
        // Keeping CuriosTerminals behind this check means its class is only loaded when Curios is
        // present.
        return ModList.get().isLoaded("curios");
    }
}
