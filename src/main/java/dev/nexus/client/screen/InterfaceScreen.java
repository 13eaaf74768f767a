/*
 * Lays out the interface's container: nine config slots in a row at y 30, nine stock slots in a
 * row at y 62, and the player inventory below them. Each row has a heading about ten pixels above
 * it.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.InterfaceMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Interface's GUI: 18 slots (config on top, stock beneath) and the player inventory.
 */
public final class InterfaceScreen extends NexusScreen<InterfaceMenu> {

    public InterfaceScreen(InterfaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        this.imageWidth = 176;
        this.imageHeight = 176;
        for (int i = 0; i < 9; i++) {
            // Menu slots 0 to 8 form the config row and slots 9 to 17 the stock row, 18 pixels
            // apart.
            place(menu.slots.get(0 + i), 8 + i * 18, 30); // top row: config
            place(menu.slots.get(9 + i), 8 + i * 18, 62);  // bottom row: stock
        }
        placePlayerInventory(8, 94);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Each heading sits about ten pixels above its row of slots, in panel-relative
        // coordinates.
        g.text(font, Component.translatable("nexus_systems.gui.interface.config"),
                8, 20, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.interface.stock"),
                8, 51, 0xFF404040, false);
    }
}
