/*
 * Builds the switch cable's panel on top of NexusScreen: layout sizes the panel and places the
 * filter row and the player inventory, addWidgets adds two toggle buttons, and extractLabels draws
 * the explanation and state lines. The buttons and labels hold no state of their own. They read
 * the menu's flags through lambdas each frame, so they track whatever the menu currently reports.
 * A click only sends an inventory button id to the server: 1 for the allowlist / blocklist toggle
 * and 0 for the redstone gate.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.SwitchCableMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The switch cable's panel: its filter grid, the allowlist / blocklist and redstone-gate toggles and
 * the active / idle state line.
 */
public final class SwitchCableScreen extends NexusScreen<SwitchCableMenu> {
    /**
     * Shared by the filter slot row and its heading, which is drawn 11 pixels higher at y 41.
     */
    private static final int FILTER_Y = 52;

    public SwitchCableScreen(SwitchCableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 214;
        for (int i = 0; i < 9; i++) {
            // Menu slots 0 to 8 form the filter row at an 18-pixel pitch, so x runs 8, 26, … 152.
            place(menu.slots.get(i), 8 + i * 18, FILTER_Y);
        }
        placePlayerInventory(8, 132);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        // Icon and tooltip are suppliers, so the button follows menu.blocklist() without being
        // rebuilt after a toggle.
        addRenderableWidget(new IconButton(leftPos + 8, topPos + 74,
                () -> menu.blocklist() ? 13 : 12,
                () -> Component.translatable(menu.blocklist()
                        ? "nexus_systems.gui.switch.blocklist"
                        : "nexus_systems.gui.switch.allowlist"),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1)));
        addRenderableWidget(new IconButton(leftPos + 8, topPos + 92,
                () -> switch (menu.redstone()) {
                    case ALWAYS -> 19;
                    case WITH_SIGNAL -> 25;
                    case WITHOUT_SIGNAL -> 26;
                },
                () -> Component.translatable("nexus_systems.gui.switch.redstone."
                        + menu.redstone().getSerializedName()),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        NexusGui.wrapped(g, font, Component.translatable("nexus_systems.gui.switch.what"),
                8, 19, 160, -9408400);
        g.text(font, Component.translatable("nexus_systems.gui.switch.filter"),
                8, FILTER_Y - 11, -12566464, false);
        // Two flags pick one of four texts, for example blocklist with nothing filtered gives
        // "stops_all" and allowlist with a filter gives "only".
        String filterKey = menu.blocklist()
                ? (menu.filtered() ? "stops" : "stops_all")
                : (menu.filtered() ? "only" : "all_pass");
        g.text(font, Component.translatable("nexus_systems.gui.switch." + filterKey),
                28, 78, -12566464, false);
        g.text(font, Component.translatable("nexus_systems.gui.switch.when."
                + menu.redstone().getSerializedName()), 28, 96, -12566464, false);
        // Read once so the text and its colour come from the same value.
        boolean active = menu.active();
        g.text(font, Component.translatable(active
                        ? "nexus_systems.gui.switch.active" : "nexus_systems.gui.switch.idle"),
                8, 112, active ? -1007568 : -10497185, false);
    }
}
