/*
 * Lays out the import and export bus panel on NexusScreen: nine filter slots, four upgrade slots
 * in a side panel, and the player inventory. A craft-missing button is added only for non-fluid
 * export buses, and the labels are picked from the menu's world, chemical, fluid and export flags.
 * Its one button sends id 0 to the server, and its icon and tooltip re-read menu.craftMissing().
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.TransferBusMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The Import/Export Bus panel: its filter grid, and the craft-missing switch on the export bus. */
public final class TransferBusScreen extends NexusScreen<TransferBusMenu> {
    public TransferBusScreen(TransferBusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 176;
        // Filter slots 0 to 8 form one row at y 30.
        for (int i = 0; i < 9; i++) place(menu.slots.get(i), 8 + i * 18, 30);
        // The four upgrade slots hang past the right edge in a side panel.
        for (int i = 0; i < 4; i++) place(menu.slots.get(9 + i), 180, 10 + i * 18);
        // The rectangle x 173 to 199, y 3 to 87 encloses the upgrade column at x 180, whose slots
        // span y 10 to 80 including their 16-pixel height.
        sidePanels.add(new Rect2i(173, 3, 26, 84));
        placePlayerInventory(8, 94);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        // Only non-fluid export buses have the craft-missing switch.
        if (menu.isExport() && !menu.isFluid()) {
            addRenderableWidget(new IconButton(leftPos + 152, topPos + 3,
                    () -> menu.craftMissing() ? 21 : 22,
                    () -> Component.translatable(menu.craftMissing()
                            ? "nexus_systems.gui.bus.craft_on" : "nexus_systems.gui.bus.craft_off"),
                    () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Chemical is tested before fluid, so a menu reporting both gets the chemical label.
        g.text(font, Component.translatable(menu.isChemical()
                        ? "nexus_systems.gui.chemical_filter"
                        : menu.isFluid() ? "nexus_systems.gui.fluid_filter" : "nexus_systems.gui.filter"),
                8, 20, -12566464, false);
        // The key is a prefix plus a suffix, and the world flag wins over chemical and fluid. For
        // example, a world import bus gives "nexus_systems.gui.bus.world_import_hint", and a plain
        // export bus gives "nexus_systems.gui.bus.export_hint".
        String hint = (menu.isWorld() ? "nexus_systems.gui.bus.world_"
                : menu.isChemical() ? "nexus_systems.gui.bus.chemical_"
                        : menu.isFluid() ? "nexus_systems.gui.bus.fluid_" : "nexus_systems.gui.bus.")
                + (menu.isExport() ? "export_hint" : "import_hint");
        NexusGui.wrapped(g, font, Component.translatable(hint), 8, 52, 160, -9408400);
    }
}
