/*
 * Lays out a row of nine filter slots above the player inventory and adds buttons that send
 * inventory button clicks to the server for this container: ids 0 to 3 from the priority buttons
 * and 4 from the access-mode icon. The mode, priority, and chemical or fluid flags are read from
 * the menu on every frame to pick the icon, the displayed number and the filter label.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.StorageBusMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 9-slot filter GUI for storage buses, with access-mode toggle and priority controls. */
public final class StorageBusScreen extends NexusScreen<StorageBusMenu> {
    public StorageBusScreen(StorageBusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 204;
        // The first nine menu slots are laid out in a single row on an 18-pixel pitch at y 30.
        for (int i = 0; i < 9; i++) place(menu.slots.get(i), 8 + i * 18, 30);
        placePlayerInventory(8, 122);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        // The icon index follows the access mode (BOTH 16, INSERT_ONLY 17, EXTRACT_ONLY 18), and
        // the tooltip key is built from the lower-cased mode name.
        addRenderableWidget(new IconButton(leftPos + 152, topPos + 3,
                () -> switch (menu.mode()) {
                    case BOTH -> 16;
                    case INSERT_ONLY -> 17;
                    case EXTRACT_ONLY -> 18;
                },
                () -> Component.translatable("nexus_systems.gui.access."
                        + menu.mode().name().toLowerCase(Locale.ROOT)),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 4)));
        // Button i sends id i, so "-10" sends 0, "-1" sends 1, "+1" sends 2 and "+10" sends 3. The
        // x positions leave the 72–104 gap for the priority readout.
        String[] labels = {"-10", "-1", "+1", "+10"};
        int[] xs = {8, 40, 104, 136};
        for (int i = 0; i < 4; i++) {
            int id = i;
            addRenderableWidget(Button.builder(Component.literal(labels[i]),
                            b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id))
                    .bounds(leftPos + xs[i], topPos + 66, 32, 18).build());
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // The priority number is drawn centred in the gap between the "-1" and "+1" buttons.
        NexusGui.screen(g, leftPos + 72, topPos + 66, 32, 18);
        g.centeredText(font, Integer.toString(menu.priority()), leftPos + 88, topPos + 71,
                0xFF3FD2E4);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // The chemical flag is checked before the fluid flag, and the plain filter label is used
        // when neither is set.
        g.text(font, Component.translatable(menu.isChemical()
                        ? "nexus_systems.gui.chemical_filter"
                        : menu.isFluid() ? "nexus_systems.gui.fluid_filter"
                        : "nexus_systems.gui.filter"),
                8, 20, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.priority"), 8, 55, 0xFF404040,
                false);
        NexusGui.wrapped(g, font, Component.translatable("nexus_systems.gui.priority.hint"),
                8, 87, 160, 0xFF707070);
    }
}
