/*
 * A popup that shows the crafting plan the server sends for one key and amount. The plan arrives
 * through setPlan, which ignores payloads for any other key or amount. Start sends the request
 * with its flag true and disables itself until onResult either returns to the parent screen or
 * shows the error. A static flag chooses list or tree rendering for every instance. Both views
 * draw into the same seven-row scrolled frame, and the scrollbar's maximum is recomputed whenever
 * the plan or the view changes.
 */
package dev.nexus.client.screen;

import dev.nexus.client.NexusClientConfig;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.Scrollbar;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.menu.GridMenu;
import dev.nexus.net.CraftPlanPayload;
import dev.nexus.net.CraftRequestPayload;
import dev.nexus.net.CraftSubmitResultPayload;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The crafting plan the server computed for the requested item and amount:
 * a list of items, each with the part taken from storage, the part that gets
 * crafted and the part that is missing, plus a status line. Start sends the
 * non-simulating request.
 *
 * <p>A button toggles between that list and a tree of the same breakdown:
 * nested rows, the amount needed at that level, and the source of each node.
 */
public final class CraftPlanScreen extends PopupScreen<GridMenu> {
    /**
     * Row height in pixels. With seven visible rows the frame is 126 pixels tall.
     */
    private static final int ROW = 18;
    private static final int VISIBLE_ROWS = 7;
    private static final int LIST_X = 8, LIST_Y = 52;
    private static final int LIST_W = 270;
    /**
     * Right edges of the number columns inside the list: 178, 222 and 266 pixels.
     */
    private static final int COL_STOCK = LIST_W - 92, COL_CRAFT = LIST_W - 48, COL_MISSING = LIST_W - 4;

    private final ItemKey key;
    private final long amount;
    /**
     * Stays null until a matching plan arrives. The status line shows "calculating" until then.
     */
    private @Nullable CraftPlanPayload plan;
    private @Nullable Component error;
    /**
     * True from the moment Start is sent until the result comes back, so Start cannot be pressed
     * twice.
     */
    private boolean submitting;
    private Button start;
    private final Scrollbar scrollbar = new Scrollbar();
    /** Shared by all plan screens, so the last chosen view stays. */
    private static boolean treeView;

    public CraftPlanScreen(Screen parent, GridMenu menu, ItemKey key, long amount) {
        super(parent, menu, Component.translatable("nexus_systems.gui.plan.title"), 300, 206);
        this.key = key;
        this.amount = amount;
    }

    @Override
    protected void init() {
        super.init();
        // Back builds a new amount screen with the same parent, so that screen's amount starts
        // again at 1.
        addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.back"), b -> minecraft.setScreen(new CraftAmountScreen(parent, menu, key)))
                .bounds(left + 8, top + panelHeight - 22, 70, 16).build());
        start = addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.start"), b -> submit())
                .bounds(left + panelWidth - 78, top + panelHeight - 22, 70, 16).build());
        // Flips the shared flag, relabels the button and recomputes the scroll range, because the
        // list and the tree can have different lengths.
        addRenderableWidget(Button.builder(viewLabel(), b -> {
                    treeView = !treeView;
                    b.setMessage(viewLabel());
                    updateScroll();
                })
                .bounds(left + panelWidth / 2 - 35, top + panelHeight - 22, 70, 16).build());
        // The scrollbar sits 2 pixels right of the list and is as tall as the visible rows.
        scrollbar.setBounds(left + LIST_X + LIST_W + 2, top + LIST_Y, VISIBLE_ROWS * ROW);
        // Both run on every init, for example after a resize, so a plan that arrived earlier gets
        // its scroll range and Start state back.
        updateScroll();
        updateState();
    }

    /** Sets the view the plan screens use. */
    public static void setTreeView(boolean tree) { treeView = tree; }

    /** Label names the view a click switches TO. */
    private static Component viewLabel() {
        return Component.translatable(treeView ? "nexus_systems.gui.plan.view.list" : "nexus_systems.gui.plan.view.tree");
    }

    private void updateScroll() {
        if (plan == null) return;
        // The maximum is the row count minus the visible rows. For example, 12 lines give a
        // maximum of 5, so the first visible index runs from 0 to 5.
        scrollbar.setMax((treeView ? plan.tree().size() : plan.lines().size()) - VISIBLE_ROWS);
    }

    /** Takes the server's plan if it belongs to this request. */
    public void setPlan(CraftPlanPayload payload) {
        // Drops answers to any other request, so a late plan for a different key or amount cannot
        // replace this one.
        if (!payload.target().equals(key) || payload.amount() != amount) return;
        plan = payload;
        updateScroll();
        updateState();
    }

    /** Start answer: back to the parent screen if the craft started, otherwise show the error. */
    public void onResult(CraftSubmitResultPayload result) {
        // Cleared first, so that on failure updateState can re-enable Start when the plan itself
        // succeeded.
        submitting = false;
        if (result.started()) {
            minecraft.player.sendOverlayMessage(result.message());
            minecraft.setScreen(parent);
        } else {
            error = result.message();
            updateState();
        }
    }

    private void updateState() {
        // Start needs a plan, a successful plan and no submission in flight.
        if (start != null) start.active = plan != null && plan.success() && !submitting;
    }

    private void submit() {
        submitting = true;
        error = null;
        updateState();
        // The key is recorded as recent when the request is sent, whether or not the craft then
        // starts. Virtual keys are skipped.
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, key, amount, true));
        if (!VirtualKeys.isVirtual(key)) NexusClientConfig.addRecent(key.item());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        drawTitle(graphics);
        NexusGui.slot(graphics, left + 8, top + 20);
        graphics.item(key.displayStack(), left + 8, top + 20);
        graphics.text(font, Component.literal(NexusGui.grouped(amount) + "x ").append(key.displayStack().getHoverName()), left + 30, top + 20, 0xFF404040, false);
        Component status;
        int color;
        // The branches are checked in this order: no plan, then an error, then any external text
        // (shown green before success is checked), then success, then too complex, and finally
        // missing.
        if (plan == null) {
            status = Component.translatable("nexus_systems.gui.plan.calculating");
            color = 0xFF404040;
        } else if (error != null) {
            status = error;
            color = 0xFFE04848;
        } else if (!plan.external().isEmpty()) {
            status = Component.translatable("nexus_systems.gui.plan.external", plan.external());
            color = 0xFF2E8B2E;
        } else if (plan.success()) {
            status = Component.translatable("nexus_systems.gui.plan.ready", plan.crafts());
            color = 0xFF2E8B2E;
        } else if (plan.tooComplex()) {
            status = Component.translatable("nexus_systems.gui.plan.complex");
            color = 0xFFE04848;
        } else {
            status = Component.translatable("nexus_systems.gui.plan.missing");
            color = 0xFFE04848;
        }
        // The status is cut to the panel width minus 40 and put into visual order before drawing.
        graphics.text(font, Language.getInstance().getVisualOrder(
                font.substrByWidth(status, panelWidth - 40)), left + 30, top + 30, color, false);

        int lx = left + LIST_X, ly = top + LIST_Y;
        // The tree view draws its own header, frame and rows, then returns.
        if (treeView) {
            renderTree(graphics, lx, ly, mouseX, mouseY);
            return;
        }
        NexusGui.textRight(graphics, font, Component.translatable("nexus_systems.gui.plan.col.stock").getString(), lx + COL_STOCK, ly - 10, 0xFF404040);
        NexusGui.textRight(graphics, font, Component.translatable("nexus_systems.gui.plan.col.craft").getString(), lx + COL_CRAFT, ly - 10, 0xFF404040);
        NexusGui.textRight(graphics, font, Component.translatable("nexus_systems.gui.plan.col.missing").getString(), lx + COL_MISSING, ly - 10, 0xFF404040);
        NexusGui.screen(graphics, lx - 1, ly - 1, LIST_W + 2, VISIBLE_ROWS * ROW + 2);
        scrollbar.render(graphics);

        // The headers, frame and scrollbar are drawn even before a plan exists.
        if (plan == null) return;
        List<CraftingPlan.Line> lines = plan.lines();
        CraftingPlan.Line hovered = null;
        for (int r = 0; r < VISIBLE_ROWS; r++) {
            // The scrollbar value is the index of the first visible line.
            int index = scrollbar.value() + r;
            if (index >= lines.size()) break;
            CraftingPlan.Line line = lines.get(index);
            int y = ly + r * ROW;
            // Odd visible rows get a faint shade. The shading follows screen position, not the
            // line index.
            if (r % 2 == 1) graphics.fill(lx, y, lx + LIST_W, y + ROW, 0x18FFFFFF);
            // A red edge bar marks any line with a missing amount.
            if (line.missing() > 0) graphics.fill(lx, y, lx + 2, y + ROW, 0xFFE04848);
            graphics.item(line.key().displayStack(), lx + 3, y + 1);
            // The name is limited to COL_STOCK - 70, which is 108 pixels.
            graphics.text(font, font.plainSubstrByWidth(line.key().displayStack().getHoverName().getString(), COL_STOCK - 70), lx + 22, y + 5, 0xFFE6EDF3, false);
            if (line.fromStorage() > 0) NexusGui.textRight(graphics, font, NexusGui.compact(line.fromStorage()), lx + COL_STOCK, y + 5, 0xFFE6EDF3);
            // Linked lines get a fixed prefix and purple text instead of cyan.
            if (line.toCraft() > 0)
                NexusGui.textRight(graphics, font, (line.linked() ? "AE2 " : "") + NexusGui.compact(line.toCraft()), lx + COL_CRAFT, y + 5, line.linked() ? 0xFFB06CF0 : 0xFF3FD2E4);
            if (line.missing() > 0) NexusGui.textRight(graphics, font, NexusGui.compact(line.missing()), lx + COL_MISSING, y + 5, 0xFFE04848);

            // The hovered row is remembered here and its tooltip is drawn after the loop.
            if (mouseX >= lx && mouseX < lx + LIST_W && mouseY >= y && mouseY < y + ROW) hovered = line;
        }
        if (hovered != null) {
            // The tooltip shows grouped full numbers where the columns show compact ones.
            graphics.setTooltipForNextFrame(font, List.of(hovered.key().displayStack().getHoverName(),
                    Component.translatable("nexus_systems.gui.plan.tip.stock", NexusGui.grouped(hovered.fromStorage())),
                    Component.translatable(hovered.linked() ? "nexus_systems.gui.plan.tip.linked" : "nexus_systems.gui.plan.tip.craft",
                            NexusGui.grouped(hovered.toCraft())),
                    Component.translatable("nexus_systems.gui.plan.tip.missing", NexusGui.grouped(hovered.missing()))), Optional.empty(), mouseX, mouseY);
        }
    }

    /** The same breakdown as a tree: rows indented by depth, each with its
     *  amount and a source column. */
    private void renderTree(GuiGraphicsExtractor graphics, int lx, int ly, int mouseX, int mouseY) {
        NexusGui.textRight(graphics, font, Component.translatable("nexus_systems.gui.plan.col.source").getString(), lx + COL_MISSING, ly - 10, 0xFF404040);
        NexusGui.screen(graphics, lx - 1, ly - 1, LIST_W + 2, VISIBLE_ROWS * ROW + 2);
        scrollbar.render(graphics);
        if (plan == null) return;
        List<CraftingPlan.TreeRow> rows = plan.tree();
        CraftingPlan.TreeRow hovered = null;
        for (int r = 0; r < VISIBLE_ROWS; r++) {
            int index = scrollbar.value() + r;
            if (index >= rows.size()) break;
            CraftingPlan.TreeRow row = rows.get(index);
            int y = ly + r * ROW;
            // Depth is capped at 10 and indents 10 pixels per level. For example, depth 3 gives 30
            // and depth 15 gives 100.
            int indent = Math.min(row.depth(), 10) * 10;
            if (r % 2 == 1) graphics.fill(lx, y, lx + LIST_W, y + ROW, 0x18FFFFFF);
            // Draws one vertical guide per level, 1 pixel wide, at x offsets 7, 17, 27 and so on.
            for (int d = 1; d <= Math.min(row.depth(), 10); d++)
                graphics.fill(lx + 7 + (d - 1) * 10, y, lx + 8 + (d - 1) * 10, y + ROW, 0x40FFFFFF);
            // A horizontal stub joins the deepest guide to the item icon. Rows at depth 0 have
            // none.
            if (row.depth() > 0)
                graphics.fill(lx + 7 + (Math.min(row.depth(), 10) - 1) * 10, y + 8, lx + 3 + indent, y + 9, 0x40FFFFFF);
            // Codes 0, 2 and 3 have their own colours, and any other code uses the default light
            // text colour.
            int sourceColor = switch (row.source()) {
                case 0 -> 0xFF3FD2E4;
                case 2 -> 0xFFE04848;
                case 3 -> 0xFFB06CF0;
                default -> 0xFFE6EDF3;
            };
            // Source 2 also gets the red edge bar that the list view gives lines with a missing
            // amount.
            if (row.source() == 2)
                graphics.fill(lx, y, lx + 2, y + ROW, 0xFFE04848);
            graphics.item(row.key().displayStack(), lx + 3 + indent, y + 1);
            // The source name's translation key is built from the numeric code.
            String sourceText = Component.translatable("nexus_systems.gui.plan.source." + row.source()).getString();
            String label = NexusGui.compact(row.amount()) + "x " + row.key().displayStack().getHoverName().getString();
            // This is the width left for the label between its start (22 + indent) and the source
            // text, with an 8 pixel gap. For example, with indent 20 and a 40 pixel source text,
            // room is 266 - 40 - 8 - 42 = 176.
            int room = COL_MISSING - font.width(sourceText) - 8 - (22 + indent);
            // Too-wide labels are cut so that the text plus the ellipsis fits in the room.
            graphics.text(font, font.width(label) <= room ? label
                    : font.plainSubstrByWidth(label, room - font.width("…")) + "…", lx + 22 + indent, y + 5, 0xFFE6EDF3, false);
            NexusGui.textRight(graphics, font, sourceText, lx + COL_MISSING, y + 5, sourceColor);
            if (mouseX >= lx && mouseX < lx + LIST_W && mouseY >= y && mouseY < y + ROW) hovered = row;
        }
        if (hovered != null) {
            graphics.setTooltipForNextFrame(font, List.of(hovered.key().displayStack().getHoverName(),
                    Component.literal(NexusGui.grouped(hovered.amount()) + "x · ")
                            .append(Component.translatable("nexus_systems.gui.plan.source." + hovered.source()))), Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Any scroll on the screen moves the list and is always consumed.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scrollbar.scroll(scrollY);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // The scrollbar gets the first chance at the click. Other widgets see it only if the
        // scrollbar declines it.
        return scrollbar.mouseClicked(mouseX, mouseY) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y();
        // Only the vertical position is passed, because the scrollbar moves along one axis.
        return scrollbar.mouseDragged(mouseY) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Always released first, so a drag ends even when the button comes up outside the
        // scrollbar.
        scrollbar.mouseReleased();
        return super.mouseReleased(event);
    }
}
