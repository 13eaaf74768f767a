package dev.nexus.client.gui;

import dev.nexus.menu.GhostSlot;
import dev.nexus.menu.NexusMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The shared scaffold for every Nexus panel screen:
 *
 * <ul>
 *     <li><b>Side panels.</b> Extra panels outside the main rect;
 *     {@link #hasClickedOutside} honors all of them and the
 *     {@link #extraAreas}, so a click into one never counts as outside.</li>
 *     <li><b>Slot frames.</b> Drawn for every active, non-parked slot.</li>
 *     <li><b>The labels.</b> Title with an underline and the player
 *     inventory label.</li>
 * </ul>
 */
public abstract class NexusScreen<M extends NexusMenu>
        extends AbstractContainerScreen<M> {

    /** Side panels in menu-relative pixels (negative x works too). */
    protected final List<Rect2i> sidePanels = new ArrayList<>();
    /** Non-panel regions, menu-relative, that still count as part of the screen. */
    protected final List<Rect2i> extraAreas = new ArrayList<>();

    protected NexusScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** Compute geometry for this screen size; reposition slots; add panels. */
    protected abstract void layout();

    @Override
    protected void init() {
        // init runs again on every resize, so both lists are cleared first; otherwise panels would
        // pile up.
        sidePanels.clear();
        extraAreas.clear();
        // layout must set imageWidth/imageHeight before super.init centres the screen. Widgets
        // come after, once leftPos/topPos are known.
        layout();
        super.init();   // resets leftPos/topPos from imageWidth/imageHeight
        addWidgets();
    }

    protected void addWidgets() {}

    /** Side panels and extra areas in ABSOLUTE screen space. */
    public List<Rect2i> sidePanelsAbsolute() {
        List<Rect2i> out = new ArrayList<>();
        for (Rect2i r : sidePanels) {
            // A new list is built on each call, with menu-relative rects shifted by the current
            // panel origin.
            out.add(new Rect2i(leftPos + r.getX(), topPos + r.getY(), r.getWidth(), r.getHeight()));
        }
        for (Rect2i r : extraAreas) {
            out.add(new Rect2i(leftPos + r.getX(), topPos + r.getY(), r.getWidth(), r.getHeight()));
        }
        return out;
    }

    /** Places the standard 27+9 player inventory at the given origin. */
    protected void placePlayerInventory(int x, int y) {
        // Expects 36 consecutive player slots from playerStart: 27 main slots, then 9 hotbar
        // slots.
        int start = menu.playerStart();
        for (int i = 0; i < 27; i++) {
            place(menu.slots.get(start + i), x + (i % 9) * 18, y + (i / 9) * 18);
        }
        for (int i = 0; i < 9; i++) {
            // The hotbar sits 58 px down: three 18 px rows (54) plus a 4 px gap.
            place(menu.slots.get(start + 27 + i), x + i * 18, y + 58);
        }
        inventoryLabelX = x;
        // The inventory label is placed 11 px above the first slot row.
        inventoryLabelY = y - 11;
    }

    /** Positions a slot at x,y. */
    protected static void place(Slot slot, int x, int y) {
        slot.x = x;
        slot.y = y;
    }

    /** Parks an unused slot far off-screen; parked slots get no frame. */
    protected static void hide(Slot slot) {
        // -10000 is well below the -1000 threshold that the background and label code test
        // against.
        place(slot, -10000, -10000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The tooltip is extracted after the rest, so it draws on top.
        extractTooltip(g, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY,
            float partialTick) {
        // Quads BEFORE the panel go behind everything.
        renderBehindPanel(g, mouseX, mouseY);
        // The main panel, then every side panel in the same style.
        NexusGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Rect2i r : sidePanels) {
            NexusGui.panel(g, leftPos + r.getX(), topPos + r.getY(), r.getWidth(),
                    r.getHeight());
        }
        // The title rule: an underline as wide as the title, with a short
        // accent tick at its start.
        if (font.width(title) > 0 && titleLabelY > -1000) {
            // The rule sits one font line (9 px) below the title. A title parked below -1000 gets
            // no rule.
            int lineY = topPos + titleLabelY + 9;
            int lineX = leftPos + titleLabelX;
            g.fill(lineX, lineY, lineX + font.width(title), lineY + 1, 0xFFC06A2A);
            g.fill(lineX, lineY, lineX + 2, lineY + 1, 0xFF3FD2E4);
        }
        // Slot frames, skipping inactive and parked slots.
        for (Slot slot : menu.slots) {
            // Any x below -1000 is treated as parked by hide.
            if (!slot.isActive() || slot.x < -1000) continue;
            if (isLargeSlot(slot)) {
                // The 26 px frame around a 16 px item is offset by (26 - 16) / 2 = 5. The 18 px
                // SLOT frame uses 1.
                NexusGui.blit(g, NexusGui.SLOT_LARGE, leftPos + slot.x - 5, topPos + slot.y - 5);
            } else {
                NexusGui.slot(g, leftPos + slot.x, topPos + slot.y);
            }
            // Ghost slots get an extra frame on top of the slot frame.
            if (slot instanceof GhostSlot) {
                NexusGui.blit(g, NexusGui.GHOST_FRAME,
                        leftPos + slot.x - 1, topPos + slot.y - 1);
            }
        }
        // Content is drawn last, so it covers the panels and slot frames.
        renderContent(g, partialTick, mouseX, mouseY);
    }

    /** Override for slots that use the large 26x26 frame. */
    protected boolean isLargeSlot(Slot slot) {
        return false;
    }

    /** Quads drawn BEHIND this screen's panel. */
    protected void renderBehindPanel(GuiGraphicsExtractor g, int mouseX, int mouseY) {}

    /** Per-screen content drawn after the chrome and slot frames. */
    protected void renderContent(GuiGraphicsExtractor g, float partialTick,
            int mouseX, int mouseY) {}

    /** Title + the player inventory label (unless it is parked off-screen). */
    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        if (inventoryLabelY > -1000) {
            g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
        }
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top) {
        // Coordinates are truncated to int before the test. Side panels and extra areas are
        // checked before the main rect.
        for (Rect2i r : sidePanelsAbsolute()) {
            if (r.contains((int) mx, (int) my)) {
                return false;
            }
        }
        return super.hasClickedOutside(mx, my, left, top);
    }
}
