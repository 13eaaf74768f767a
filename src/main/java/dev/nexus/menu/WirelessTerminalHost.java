package dev.nexus.menu;

import dev.nexus.blockentity.SharedCraftingGrid;
import dev.nexus.core.ListenedContainer;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.item.WirelessTerminalItem;
import dev.nexus.registry.NexusComponents;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.Nullable;

/**
 * Terminal state for a held wireless terminal. The ghost grid and the
 * toggles are loaded from the terminal's encoder component and written back
 * on close; the crafting grid and pattern slots are emptied on close, the
 * grid into the linked network where possible and the rest into the
 * player's inventory.
 */
final class WirelessTerminalHost implements TerminalHost {
    private final SharedCraftingGrid grid = new SharedCraftingGrid();
    private final ListenedContainer ghost = TerminalHost.newGhostContainer();
    /**
     * The two pattern slots are not saved onto the terminal; close returns their contents to the
     * player.
     */
    private final ListenedContainer patterns = new ListenedContainer(2);
    private boolean processing;
    private boolean substitutes = true;

    WirelessTerminalHost(ItemStack terminal) {
        WirelessTerminalItem.Encoder encoder =
                terminal.get(NexusComponents.WIRELESS_ENCODER.get());
        // A terminal without the encoder component opens with an empty ghost grid, processing off
        // and substitutes on.
        if (encoder == null) {
            return;
        }
        encoder.ghost().copyInto(ghost.getItems());
        processing = encoder.processing();
        substitutes = encoder.substitutes();
    }

    @Override
    public SharedCraftingGrid grid() {
        return grid;
    }

    @Override
    public ListenedContainer ghost() {
        return ghost;
    }

    @Override
    public ListenedContainer patterns() {
        return patterns;
    }

    @Override
    public boolean isProcessing() {
        return processing;
    }

    @Override
    public void setProcessing(boolean value) {
        processing = value;
    }

    @Override
    public boolean substitutes() {
        return substitutes;
    }

    @Override
    public void setSubstitutes(boolean value) {
        substitutes = value;
    }

    /**
     * Empties the crafting grid into the network (or, failing that, the
     * player's inventory), returns the pattern slots to the player, and saves
     * the encoder state onto the terminal.
     */
    void close(Player player, @Nullable Network network, ItemStack terminal) {
        for (int i = 0; i < grid.getContainerSize(); i++) {
            // Takes the stack out without change notifications; the slot is left empty.
            ItemStack stack = grid.removeItemNoUpdate(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (network != null) {
                // Inserts for real and shrinks by the amount accepted. For example, if the network
                // takes 40 of a 64 stack, 24 remain for the player.
                stack.shrink((int) network.storage().insert(ItemKey.of(stack), stack.getCount(), false));
            }
            if (!stack.isEmpty()) {
                // placeItemBackInInventory drops whatever does not fit, so nothing is lost.
                player.getInventory().placeItemBackInInventory(stack);
            }
        }
        for (int i = 0; i < patterns.getContainerSize(); i++) {
            ItemStack stack = patterns.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                player.getInventory().placeItemBackInInventory(stack);
            }
        }
        // The encoder state is written only while the stack is a wireless terminal; otherwise the
        // ghost grid and toggles are not saved.
        if (terminal.getItem() instanceof WirelessTerminalItem) {
            terminal.set(NexusComponents.WIRELESS_ENCODER.get(),
                    new WirelessTerminalItem.Encoder(
                            ItemContainerContents.fromItems(ghost.getItems()), processing, substitutes));
        }
    }
}
