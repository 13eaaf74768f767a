/*
 * Shows the antenna's two pages, upgrade slots with a range readout and a network link page,
 * chosen by a static flag that survives reopening the screen. layout hands the flag to the menu
 * and places slots, and addWidgets builds the link page's name and frequency fields and toggle
 * buttons only on that page. Typed edits go to the server as payloads while a field is focused,
 * and containerTick copies server values back into unfocused fields and refreshes button labels
 * and editability. Two tabs on the right edge are registered as extra areas, hit-tested by tabAt,
 * and drawn in two passes: the inactive tab behind the panel, the active tab with it.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.AntennaMenu;
import dev.nexus.net.SetNumberPayload;
import dev.nexus.net.SetTextPayload;
import dev.nexus.registry.NexusItems;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The antenna GUI: upgrades and network link on the same block entity, so two pages
 * behind a pair of tabs on the right edge.
 */
public final class AntennaScreen extends NexusScreen<AntennaMenu> {
    /** The tab overlaps the panel edge by four columns so it reads as hanging off it. */
    private static final int TAB_W = 26;
    private static final int TAB_H = 22;
    /**
     * A step of 24 against a height of 22 leaves a 2-pixel gap: tab 0 spans y 4..26, tab 1 spans
     * 28..50.
     */
    private static final int TAB_STEP = 24;
    private static final int TAB_TOP = 4;

    /** The last page shown, remembered for the client session. */
    private static boolean linkPage;

    private EditBox name;
    private EditBox frequency;
    private Button linkButton;
    private Button publicButton;
    /**
     * -1 and null never match a menu value, so the next tick fills both fields from the menu.
     */
    private int shownFrequency = -1;
    private String shownName;

    public AntennaScreen(final AntennaMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
    }

    /** Selects the page the screen shows. */
    public static void showLinkPage(final boolean link) {
        // Takes effect when the screen next lays out or switches pages.
        linkPage = link;
    }

    /**
     * Index 0 is the upgrades tab and index 1 the link tab, matching tabRect and tabAt.
     */
    private List<ItemStack> tabIcons() {
        return List.of(new ItemStack(NexusItems.RANGE_AMPLIFIER.get()),
            new ItemStack(NexusItems.ANTENNA.get()));
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 190;
        // Passes the current page to the menu on every layout.
        menu.setLinkPage(linkPage);

        // Four upgrade slots in a row at y 30, x 8, 26, 44 and 62.
        for (int i = 0; i < 4; i++) place(menu.slots.get(i), 8 + i * 18, 30);
        placePlayerInventory(8, 108);
        // hide the inventory title off-screen
        if (linkPage) inventoryLabelY = -10000;

        // Tabs start at x 172, imageWidth - 4, and reach 22 columns past the panel edge.
        titleLabelX = 8;
        titleLabelY = 6;
        // tab strip down the right edge
        for (int i = 0; i < 2; i++) extraAreas.add(tabRect(i));
    }

    private Rect2i tabRect(final int n) {
        return new Rect2i(imageWidth - 4, TAB_TOP + n * TAB_STEP, TAB_W, TAB_H);
    }

    private int tabAt(final double mx, final double my) {
        for (int i = 0; i < 2; i++) {
            // The four columns overlapping the panel do not count as the tab.
            var r = tabRect(i);
            // Bounds are half-open and in screen space: with leftPos 100, tab 0 answers for mx 276
            // to 297.
            if (mx >= leftPos + r.getX() + 4 && mx < leftPos + r.getX() + r.getWidth()
                && my >= topPos + r.getY() && my < topPos + r.getY() + r.getHeight()) return i;
        }
        return -1;
    }

    @Override
    protected void addWidgets() {
        // The upgrades page has no widgets; the link fields and buttons from an earlier build keep
        // their references, so later code checks linkPage before using them.
        if (!linkPage) return;
        boolean edit = menu.editable();

        name = new EditBox(font, leftPos + 9, topPos + 31, 98, 12, Component.translatable("nexus_systems.gui.link.name"));
        name.setMaxLength(24);
        name.setEditable(edit);
        name.setResponder(s -> {
            // Only a focused field sends, so setValue calls from containerTick, made only while
            // unfocused, are not echoed back to the server.
            if (name.isFocused()) ClientPacketDistributor.sendToServer(new SetTextPayload(menu.containerId, 0, s));
        });
        addRenderableWidget(name);

        frequency = new EditBox(font, leftPos + 117, topPos + 31, 50, 12, Component.translatable("nexus_systems.gui.link.frequency"));
        // At most four digits, so parseLong sees at most 9999 and never a non-digit.
        frequency.setFilter(s -> s.isEmpty() || (s.length() <= 4 && s.chars().allMatch(Character::isDigit)));
        frequency.setEditable(edit);
        frequency.setResponder(s -> {
            // An empty field is sent as frequency 0.
            if (frequency.isFocused()) ClientPacketDistributor.sendToServer(new SetNumberPayload(menu.containerId, 0, s.isEmpty() ? 0 : Long.parseLong(s)));
        });
        addRenderableWidget(frequency);

        // Labels start empty and are filled by updateButtons; the ids 0 and 1 reach the server
        // through click.
        linkButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(0))
                .bounds(leftPos + 8, topPos + 48, 78, 16).build());
        publicButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(1))
                .bounds(leftPos + 90, topPos + 48, 78, 16).build());
        linkButton.active = edit;
        publicButton.active = edit;

        // Fresh fields are empty, so the sentinels are reset to force the next tick to load the
        // menu's values.
        shownFrequency = -1;
        shownName = null;
        updateButtons();
    }

    private void click(final int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void updateButtons() {
        // Buttons exist only after the link page has been built once.
        if (linkButton == null) return;
        linkButton.setMessage(Component.translatable(menu.linkEnabled() ? "nexus_systems.gui.link.on" : "nexus_systems.gui.link.disabled"));
        publicButton.setMessage(Component.translatable(menu.isPublic() ? "nexus_systems.gui.link.public" : "nexus_systems.gui.link.private"));
    }

    @Override
    public void containerTick() {
        super.containerTick();
        if (!linkPage || name == null) return;
        updateButtons();
        // Editability is reapplied every tick because menu.editable() is read anew each time.
        boolean edit = menu.editable();
        name.setEditable(edit);
        frequency.setEditable(edit);
        linkButton.active = edit;
        publicButton.active = edit;
        // Sync from the server, but never while the field is being edited.
        if (!frequency.isFocused() && menu.frequency() != shownFrequency) {
            shownFrequency = menu.frequency();
            frequency.setValue(Integer.toString(shownFrequency));
        }
        if (!name.isFocused() && !menu.name().equals(shownName)) {
            shownName = menu.name();
            name.setValue(shownName);
        }
    }

    private void switchPage(final boolean link) {
        if (linkPage == link) return;
        linkPage = link;
        // rebuildWidgets recreates the widgets, so addWidgets builds or omits the link fields for
        // the new page.
        rebuildWidgets();
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean isDoubleClick) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        int tab = tabAt(mx, my);
        if (tab >= 0) {
            // A tab click is consumed here and never reaches the slots or buttons; tab 1 selects
            // the link page.
            switchPage(tab == 1);
            return true;
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    protected void renderBehindPanel(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        // The inactive tabs, drawn behind the panel.
        var icons = tabIcons();
        for (int i = 0; i < 2; i++) {
            if ((i == 1) == linkPage) continue; // the active tab is drawn with the panel
            var r = tabRect(i);
            int x = leftPos + r.getX(), y = topPos + r.getY();
            NexusGui.panel(g, x, y, r.getWidth(), r.getHeight());
            // darkened inset, lighter while hovered
            g.fill(x + 4, y + 2, x + r.getWidth() - 2, y + r.getHeight() - 2,
                tabAt(mouseX, mouseY) == i ? 0x18000000 : 0x38000000);
            g.item(icons.get(i), x + 7, y + 3);
        }
    }

    @Override
    protected void renderContent(final GuiGraphicsExtractor g, final float partialTick, final int mouseX, final int mouseY) {
        // the active tab, joined to the panel surface on its open side
        var r = tabRect(linkPage ? 1 : 0);
        int tx = leftPos + r.getX(), ty = topPos + r.getY();
        NexusGui.panel(g, tx, ty, r.getWidth(), r.getHeight());
        // A fill over the 4 overlapping columns joins the active tab to the panel.
        g.fill(tx, ty + 4, tx + 4, ty + r.getHeight() - 4, 0xFFC6C6C6);
        g.item(tabIcons().get(linkPage ? 1 : 0), tx + 7, ty + 3);

        if (!linkPage) {
            // This box frames the range readout, whose centre x 126 is 82 + 88 / 2.
            NexusGui.screen(g, leftPos + 82, topPos + 28, 88, 20);
            return;
        }

        // Frames sit 2 pixels outside their edit boxes, e.g. the name box at x 9 inside the frame
        // at x 7.
        NexusGui.field(g, leftPos + 7, topPos + 29, 102, 16);
        NexusGui.field(g, leftPos + 115, topPos + 29, 54, 16);
        // peer list
        NexusGui.screen(g, leftPos + 7, topPos + 67, 162, 39);
    }

    @Override
    protected void extractLabels(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        if (!linkPage) {
            g.text(font, Component.translatable("nexus_systems.gui.upgrades"), 8, 20, 0xFF404040, false);
            Component range = menu.quantum() ? Component.translatable("nexus_systems.gui.antenna.infinite")
                : Component.translatable("nexus_systems.gui.antenna.range", menu.range());
            // Truncated to 84 pixels so the text fits inside the 88-wide box.
            g.centeredText(font, font.plainSubstrByWidth(range.getString(), 84), 126, 34,
                menu.quantum() ? 0xFFB06CF0 : 0xFF3FD2E4);
            NexusGui.wrapped(g, font,
                Component.translatable(menu.quantum() ? "nexus_systems.gui.antenna.quantum_hint" : "nexus_systems.gui.antenna.hint"),
                8, 52, 160, 0xFF707070);
            return;
        }

        g.text(font, Component.translatable("nexus_systems.gui.link.name"), 8, 20, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.link.frequency"), 116, 20, 0xFF404040, false);

        var lines = menu.lines();
        int y = 70;
        // At most three peer lines, at y 70, 79 and 88; the first is drawn in a highlight colour.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.text(font, font.plainSubstrByWidth(lines.get(i).getString(), 156), 10, y,
                i == 0 ? 0xFF3FD2E4 : 0xFFE6EDF3, false);
            y += 9;
        }
        // Four lines give "+1", drawn at the right end of the third line's row.
        if (lines.size() > 3) g.text(font, "+" + (lines.size() - 3), 150, 88, 0xFF8A94A3, false);

        // The owner line uses a different colour when the menu is not editable.
        Component owner = menu.owner().isEmpty() ? Component.translatable("nexus_systems.gui.link.no_owner")
            : Component.translatable("nexus_systems.gui.link.owner", menu.owner());
        g.text(font, font.plainSubstrByWidth(owner.getString(), 156), 10, 96,
            menu.editable() ? 0xFF8A94A3 : 0xFFE04848, false);
    }

    @Override
    protected void extractTooltip(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        // Tooltip priority runs tab, then public button, then peer list, then the default.
        int tab = tabAt(mouseX, mouseY);
        if (tab >= 0) {
            g.setTooltipForNextFrame(font, Component.translatable(tab == 1 ? "nexus_systems.gui.link.tab" : "nexus_systems.gui.upgrades"), mouseX, mouseY);
            return;
        }
        if (linkPage && publicButton != null && publicButton.isHovered()) {
            g.setComponentTooltipForNextFrame(font, List.of(Component.translatable(
                menu.isPublic() ? "nexus_systems.gui.link.public_hint" : "nexus_systems.gui.link.private_hint")), mouseX, mouseY);
            return;
        }
        // The hover area covers the peer rows and stops above the owner line at y 96; it applies
        // only when there are several lines.
        if (linkPage && mouseX >= leftPos + 7 && mouseX < leftPos + 169
            && mouseY >= topPos + 67 && mouseY < topPos + 95 && menu.lines().size() > 1) {
            g.setComponentTooltipForNextFrame(font, menu.lines(), mouseX, mouseY);
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        int key = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // A focused field takes every key except Escape (256), so keys such as the inventory key
        // do not close the screen; Enter (257) and keypad Enter (335) only unfocus the field.
        for (EditBox box : new EditBox[] { name, frequency }) {
            if (box != null && box.isFocused() && key != 256) {
                if (key == 257 || key == 335) box.setFocused(false);
                else box.keyPressed(event);
                return true;
            }
        }
        return super.keyPressed(event);
    }
}
