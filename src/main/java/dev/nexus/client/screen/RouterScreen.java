/*
 * Shows `menu.lines()` as read-only, word-wrapped text in a panel whose height follows the window.
 * Display rows are rebuilt from the lines on every frame. The scroll offset is changed by the
 * mouse wheel and clamped to the valid range during the next render, and a proportional thumb is
 * drawn when the rows overflow.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.RouterMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/** Read-only, scrollable text panel for the router block. */
public final class RouterScreen extends NexusScreen<RouterMenu> {
    private static final int W = 248, LINE = 10;

    private int scroll;

    public RouterScreen(RouterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /* Content height follows the screen, clamped between 120 and 260. */
    @Override
    protected void layout() {
        imageWidth = W;
        // The panel height is the window height minus 16, held between 120 and 260; a window 200
        // tall gives 184, and one 400 tall gives 260.
        imageHeight = Math.max(120, Math.min(260, height - 16));
        titleLabelX = 8;
        titleLabelY = 6;
        // The inventory label is placed far outside the panel so it is never seen.
        inventoryLabelY = -10_000;
    }

    /** One display row: pre-wrapped by the vanilla splitter, colored by style or header prefix. */
    private record Row(FormattedCharSequence text, int color, boolean gapAfter) {}

    private List<Row> rows() {
        List<Row> out = new ArrayList<>();
        for (Component line : menu.lines()) {
            // A line that does not start with a space counts as a header and gets the brighter
            // default color when its style has no color.
            boolean header = !line.getString().startsWith(" ");
            // A style color is used as an RGB value with full alpha added.
            int color = line.getStyle().getColor() != null
                    ? 0xFF000000 | line.getStyle().getColor().getValue()
                    : header ? 0xFFE6EDF3 : 0xFF8A94A3;
            // Each line is wrapped to W - 24 = 224 pixels, and every wrapped part becomes its own
            // row with the same color.
            List<FormattedCharSequence> parts = font.split(line, W - 24);
            for (int i = 0; i < parts.size(); i++)
                out.add(new Row(parts.get(i), color, false));
        }
        return out;
    }

    /**
     * This is the number of text rows that fit; for example, imageHeight 184 gives (184 - 32) / 10
     * = 15 rows.
     */
    private int visibleRows() { return (imageHeight - 32) / LINE; }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos + 8;
        int y = topPos + 20;
        NexusGui.screen(g, x - 2, y - 2, W - 12, imageHeight - 26);

        if (menu.lines().isEmpty()) {
            g.text(font, Component.translatable("nexus_systems.gui.plan.calculating"),
                    x + 2, y + 2, 0xFF8A94A3, false);
            return;
        }

        List<Row> rows = rows();
        int visible = visibleRows();
        // Clamping here corrects wheel scrolls past either end. When there are fewer rows than
        // fit, the upper bound is negative and the offset becomes 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            Row r = rows.get(scroll + i);
            g.text(font, r.text(), x + 2, y + 2 + i * LINE, r.color(), false);
        }

        if (rows.size() > visible) {
            int track = imageHeight - 30;
            // The thumb length is proportional to the share of rows visible, with a minimum of 8
            // pixels; a 154-pixel track with 15 of 45 rows gives 51, and its top moves by (154 -
            // 51) * scroll / 30.
            int thumb = Math.max(8, track * visible / rows.size());
            int top = y + (track - thumb) * scroll / Math.max(1, rows.size() - visible);
            g.fill(leftPos + W - 9, top, leftPos + W - 7, top + thumb, 0xFF3FD2E4);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves two rows, and scrolling up (positive sy) lowers the offset;
        // render clamps the result.
        scroll -= (int) Math.signum(sy) * 2;
        return true;
    }
}
