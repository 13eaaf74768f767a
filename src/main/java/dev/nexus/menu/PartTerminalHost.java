/*
 * Adapts a part's TerminalPartState to the TerminalHost interface. The ghost slots and the
 * processing and substitutes flags are read from and written to that shared state, and each setter
 * calls changed() on it after writing. The crafting grid and the two pattern slots are created for
 * each host instance and are not kept in the state. Because of that, close must empty them: grid
 * items go to network storage first when a network is given, and whatever is left goes to the
 * player, as do any pattern stacks.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.SharedCraftingGrid;
import dev.nexus.core.ListenedContainer;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** A terminal host backed by a part's state, with its own crafting grid and pattern slots. */
final class PartTerminalHost implements TerminalHost {

    private final TerminalPartState state;
    /**
     * Only this host holds these two containers, so close is the only place their contents are
     * returned.
     */
    private final SharedCraftingGrid grid = new SharedCraftingGrid();
    private final ListenedContainer patterns = new ListenedContainer(2);

    PartTerminalHost(TerminalPartState state) {
        this.state = state;
    }

    TerminalPartState state() {
        return state;
    }

    @Override public SharedCraftingGrid grid() { return grid; }
    @Override public ListenedContainer ghost() { return state.ghost; }
    @Override public ListenedContainer patterns() { return patterns; }

    @Override public boolean isProcessing() { return state.processing; }

    @Override public boolean substitutes() { return state.substitutes; }

    @Override
    public void setProcessing(boolean value) {
        state.processing = value;
        state.changed();
    }

    @Override
    public void setSubstitutes(boolean value) {
        state.substitutes = value;
        state.changed();
    }

    void close(Player player, @Nullable Network network) {
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack stack = grid.removeItemNoUpdate(i);
            if (stack.isEmpty()) continue;
            // With no network, the whole grid stack goes straight back to the player.
            if (network != null) {
                // The stack is shrunk by the count that insert reports, so only the part storage
                // did not take falls through to the player's inventory.
                stack.shrink((int) network.storage()
                        .insert(ItemKey.of(stack), stack.getCount(), false));
            }
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
        for (int i = 0; i < patterns.getContainerSize(); i++) {
            ItemStack stack = patterns.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }
}
