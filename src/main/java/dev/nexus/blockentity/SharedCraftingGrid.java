/*
 * A 3-by-3 crafting container whose change notifications can be batched: while a batch runs,
 * setChanged only records that something changed, and the end of the outermost batch sends one
 * notification. Nested batches are counted, so an inner batch never flushes early.
 */
package dev.nexus.blockentity;

import dev.nexus.core.ListenedContainer;

import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

public final class SharedCraftingGrid extends ListenedContainer implements CraftingContainer {

    private int held;
    private boolean pending;

    public SharedCraftingGrid() {
        super(9);
    }

    // Runs the change with notifications deferred; a single notification fires once the outermost batch ends.
    public void batch(Runnable change) {
        held++;
        try {
            change.run();
        } finally {
            // Because this runs in finally, the counter stays balanced even if the change throws,
            // and a recorded change is still announced.
            if (--held == 0 && pending) {
                pending = false;
                super.setChanged();
            }
        }
    }

    @Override
    public void setChanged() {
        if (held > 0) {
            pending = true;
        } else {
            super.setChanged();
        }
    }

    @Override
    public int getWidth() {
        return 3;
    }

    @Override
    public int getHeight() {
        return 3;
    }

    @Override
    public void fillStackedContents(StackedItemContents contents) {
        for (ItemStack stack : getItems()) {
            contents.accountSimpleStack(stack);
        }
    }
}
