/*
 * Draws the drive's container view: ten cell slots in two rows of five, each with a fill bar under
 * it, plus the player inventory. The bars read a summary component on each cell stack. The ratio
 * comes from the item's own capacity, which is the tier capacity for item cells and the cell's
 * capacity for fluid cells.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.core.cell.FluidCellItem;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.menu.DriveMenu;
import dev.nexus.registry.NexusComponents;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The 5x2 cell-bay GUI: ten cell slots, a fill bar under each, and the player inventory. */
public final class DriveScreen extends NexusScreen<DriveMenu> {

    private static final int BAY_LEFT = 44;
    private static final int BAY_TOP = 22;

    public DriveScreen(DriveMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        this.imageWidth = 176;
        this.imageHeight = 166;
        for (int i = 0; i < 10; i++) {
            // Slot i goes in column i % 5 and row i / 5, with a 26-pixel row pitch that leaves
            // room for a bar. For example, slot 7 goes to (80, 48).
            place(menu.slots.get(i), BAY_LEFT + (i % 5) * 18, BAY_TOP + (i / 5) * 26);
        }
        placePlayerInventory(8, 84);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Fill bar under each cell.
        for (int i = 0; i < 10; i++) {
            Slot slot = menu.slots.get(i);
            ItemStack stack = slot.getItem();
            int x = leftPos + slot.x - 1;
            // The bar starts 17 pixels below the slot top, just under the 16-pixel item, and is 18
            // pixels wide from one pixel left of the slot.
            int y = topPos + slot.y + 17;
            // An empty slot, a stack without a summary, or an item of another kind shows an empty
            // bar. For example, 4000 items in a cell with a capacity of 16000 fills a quarter.
            float fill = 0f;
            NexusComponents.CellSummary s = stack.get(NexusComponents.CELL_SUMMARY.get());
            if (stack.getItem() instanceof StorageCellItem cell) {
                fill = s == null ? 0f : s.items() / (float) cell.tier().capacity();
            } else if (stack.getItem() instanceof FluidCellItem fluidCell) {
                fill = s == null ? 0f : s.items() / (float) fluidCell.capacity();
            }
            NexusGui.progress(g, x, y, 18, fill);
        }
    }
}
