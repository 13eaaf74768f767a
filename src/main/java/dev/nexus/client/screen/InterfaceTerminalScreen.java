/*
 * Shows the network's interfaces as up to four visible rows of nine slots, each under a header
 * strip with an icon, label and block position. The server fills the 36 menu slots, so
 * containerTick sends the scroll value through handleInventoryButtonClick whenever it changes. The
 * scrollbar's range is recomputed each tick from menu.totalRows. Drawing and labels come from
 * menu.rows, and mouse input goes to the scrollbar before the base screen.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.client.gui.Scrollbar;
import dev.nexus.menu.InterfaceTerminalMenu;
import dev.nexus.net.InterfaceRowsPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The interface terminal's view: every network interface down the rows, the player inventory
 * along the bottom. The scroll position reaches the menu through the button channel, since the
 * menu owns the slots.
 */
public final class InterfaceTerminalScreen extends NexusScreen<InterfaceTerminalMenu> {

    /**
     * Pitch of one interface row: a 10-pixel header strip, then the slots from 11 pixels down.
     */
    private static final int ROW_H = 32;
    private static final int TOP = 18;

    private final Scrollbar scrollbar = new Scrollbar();
    /**
     * Starts at -1, a value the scrollbar position is compared against, so the first tick sends
     * the current position.
     */
    private int lastSent = -1;

    public InterfaceTerminalScreen(InterfaceTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        this.imageWidth = 195;
        this.imageHeight = 246;
        for (int i = 0; i < 36; i++) {
            // Slot i goes in column i % 9 and row i / 9, e.g. slot 10 lands at (26, 61), one ROW_H
            // below the first row.
            place(menu.slots.get(i), 8 + (i % 9) * 18, 29 + (i / 9) * ROW_H);
        }
        placePlayerInventory(8, 164);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        // 126 pixels of track covers the four visible rows.
        scrollbar.setBounds(leftPos + 175, topPos + TOP, 126);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Four rows are visible at once, so the range is the total row count minus 4. The scroll
        // value itself is passed as the button id.
        scrollbar.setMax(menu.totalRows() - 4);
        if (scrollbar.value() != lastSent) {
            lastSent = scrollbar.value();
            // The server fills the slots, so it has to know the scroll position.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, lastSent);
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        scrollbar.render(g);
        List<InterfaceRowsPayload.Row> rows = menu.rows();
        if (rows.isEmpty()) {
            // With no rows, a single empty frame and a message replace the per-row strips.
            NexusGui.screen(g, leftPos + 7, topPos + TOP, 164, 126);
            g.centeredText(font, Component.translatable("nexus_systems.gui.iterm.none"),
                    leftPos + 89, topPos + TOP + 58, 0xFF8A94A3);
            return;
        }
        for (int r = 0; r < rows.size(); r++) {
            int y = topPos + TOP + r * ROW_H;
            // Only the 10-pixel header strip of each row is framed here; the slots below are drawn
            // by the base screen.
            NexusGui.screen(g, leftPos + 7, y, 164, ROW_H - 22);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        List<InterfaceRowsPayload.Row> rows = menu.rows();
        for (int r = 0; r < rows.size(); r++) {
            InterfaceRowsPayload.Row row = rows.get(r);
            int y = TOP + r * ROW_H;
            // The icon is drawn at half size, and popping the matrix keeps that scale from
            // reaching the text drawn after it.
            g.pose().pushMatrix();
            g.pose().translate(9, y + 1);
            g.pose().scale(0.5f, 0.5f);
            g.item(row.icon(), 0, 0);
            g.pose().popMatrix();
            String pos = row.pos().getX() + ", " + row.pos().getY() + ", " + row.pos().getZ();
            // Labels are cut to 116 pixels so they stop before the right-aligned position.
            // Interfaces marked as processing are drawn in orange, others in cyan.
            String label = font.plainSubstrByWidth(row.label().getString(), 116);
            g.text(font, label, 19, y + 1, row.processing() ? 0xFFF0A030 : 0xFF3FD2E4, false);
            NexusGui.smallTextRight(g, font, pos, 169, y + 3, 0xFF8A94A3);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Any wheel movement over the screen scrolls the rows and is never passed to super.
        scrollbar.scroll(sy);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // The scrollbar gets the click first; the slots get it only if the scrollbar did not.
        return scrollbar.mouseClicked(mx, my) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double my = event.y();
        return scrollbar.mouseDragged(my) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The scrollbar is released on every mouse-up so a drag stops wherever the button is let
        // go.
        scrollbar.mouseReleased();
        return super.mouseReleased(event);
    }
}
