/*
 * Draws the energy cell's panel: a fill gauge with stored and capacity text, a line on the linked
 * network, the input figure, and labels and hint tooltips for the charge and drain slots. Every
 * figure is read from menu.value by index. Index 0 is stored, 1 capacity, 2 and 3 the network's
 * stored and capacity, 4 the input shown, and 5 the rate used in the hints. A stored value at or
 * above Long.MAX_VALUE >> 3 is shown as infinite instead of as a number.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.core.energy.NetworkEnergy;
import dev.nexus.menu.EnergyCellMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The energy cell's GUI: two slots (charge and drain), a wide fill gauge, and a short summary of
 * the linked network.
 */
public final class EnergyCellScreen extends NexusScreen<EnergyCellMenu> {

    private static final int BOX_X = 7;
    private static final int BOX_Y = 17;
    private static final int BOX_W = 162;
    private static final int BOX_H = 60;
    private static final int SLOTS_Y = 84;
    private static final int CHARGE_X = 16;
    private static final int DRAIN_X = 98;

    public EnergyCellScreen(EnergyCellMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        this.imageWidth = 176;
        this.imageHeight = 200;
        place(menu.slots.get(0), CHARGE_X, SLOTS_Y);
        place(menu.slots.get(1), DRAIN_X, SLOTS_Y);
        placePlayerInventory(8, 118);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    private boolean creative() {
        // Treats a stored value of Long.MAX_VALUE >> 3 or more as creative, which means a full
        // gauge and an infinity sign.
        return menu.value(0) >= Long.MAX_VALUE >> 3;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos + BOX_X;
        int y = topPos + BOX_Y;
        NexusGui.screen(g, x, y, BOX_W, BOX_H);

        // The fill gauge.
        long stored = menu.value(0);
        // Clamped to at least 1 so the stored/capacity division below never divides by zero.
        long capacity = Math.max(1, menu.value(1));
        int bx = x + 4, by = y + 4, bw = BOX_W - 8;
        g.fill(bx, by, bx + bw, by + 10, 0xFF05090C);
        // The fraction is capped at 1 so an overfull cell cannot overrun the bar. The inner bar is
        // bw - 2 = 152 pixels, so half full gives 76 pixels of gradient.
        double fraction = creative() ? 1.0 : Math.min(1.0, stored / (double) capacity);
        int fill = (int) Math.round((bw - 2) * fraction);
        if (fill > 0) {
            g.fillGradient(bx + 1, by + 1, bx + 1 + fill, by + 9, 0xFF6FE0EF, 0xFF1F8FA3);
        }
        String amount = creative() ? "∞ FE"
                : NetworkEnergy.format(stored) + " / " + NetworkEnergy.format(capacity) + " FE  ("
                        + Math.round(fraction * 100) + "%)";
        g.centeredText(font, amount, x + BOX_W / 2, by + 13, 0xFFE6EDF3);

        // The network summary.
        long netStored = menu.value(2);
        long netCapacity = menu.value(3);
        // Only the network's stored value is checked against the creative threshold; its capacity
        // is shown as reported.
        String net = netStored >= Long.MAX_VALUE >> 3
                ? "∞" : NetworkEnergy.format(netStored) + " / " + NetworkEnergy.format(netCapacity);
        g.text(font, Component.translatable("nexus_systems.gui.energy_cell.network", net),
                bx, by + 26, 0xFF8A94A3, false);
        g.text(font, Component.translatable("nexus_systems.gui.energy_tab.input",
                NetworkEnergy.format(menu.value(4))), bx, by + 36, 0xFF5FD35F, false);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // The labels sit 21 pixels right of each slot, in panel-relative coordinates.
        g.text(font, Component.translatable("nexus_systems.gui.energy_cell.charge"),
                CHARGE_X + 21, SLOTS_Y + 4, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.energy_cell.drain"),
                DRAIN_X + 21, SLOTS_Y + 4, 0xFF404040, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // The hints show only while nothing is held on the cursor and over an empty slot. The
        // charge slot is checked first, and both hints use the same rate.
        if (!menu.getCarried().isEmpty()) return;
        String rate = NetworkEnergy.format(menu.value(5));
        if (!menu.slots.get(0).hasItem() && isHovering(CHARGE_X, SLOTS_Y, 16, 16, mouseX, mouseY)) {
            g.setTooltipForNextFrame(font,
                    Component.translatable("nexus_systems.gui.energy_cell.charge_hint", rate), mouseX, mouseY);
        } else if (!menu.slots.get(1).hasItem() && isHovering(DRAIN_X, SLOTS_Y, 16, 16, mouseX, mouseY)) {
            g.setTooltipForNextFrame(font,
                    Component.translatable("nexus_systems.gui.energy_cell.drain_hint", rate), mouseX, mouseY);
        }
    }
}
