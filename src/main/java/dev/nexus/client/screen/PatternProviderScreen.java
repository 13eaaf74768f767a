/*
 * Builds the pattern provider screen: a 3x3 card grid, the player inventory, three buttons in a
 * strip right of the panel, and an info box about the adjacent machine. The first two buttons send
 * inventory button ids 0 and 1 through the game mode. Their icons and labels re-read
 * menu.autoMode() and menu.blocking() each time, so they follow the synced state. The third button
 * opens RecipeListScreen on the same menu. renderContent draws the box frame, icon and LED in
 * screen coordinates. extractLabels writes the name, status and recipe summary in panel
 * coordinates. extractTooltip explains the box.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.PatternProviderMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The provider panel: the card field, the auto-mode and blocking switches,
 * the recipes button, and a little panel describing the block the interface
 * is touching.
 */
public final class PatternProviderScreen extends NexusScreen<PatternProviderMenu> {
    private static final int SLOTS_X = 16;
    private static final int SLOTS_Y = 22;
    private static final int INFO_X = 80;
    /**
     * The width runs from INFO_X to 8 pixels short of the 194-pixel panel edge: 194 - 80 - 8 =
     * 106.
     */
    private static final int INFO_W = 194 - INFO_X - 8;
    private static final int BOX_Y = 32;
    private static final int BOX_H = 24;

    public PatternProviderScreen(PatternProviderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 194;
        imageHeight = 184;
        for (int i = 0; i < 9; i++) {
            // Assumes menu slots 0 to 8 are the cards. i % 3 gives the column and i / 3 the row,
            // at an 18-pixel pitch, so slot 5 lands at column 2, row 1, which is (52, 40).
            place(menu.slots.get(i), SLOTS_X + i % 3 * 18, SLOTS_Y + i / 3 * 18);
        }
        placePlayerInventory(16, 102);
        // The button strip to the right of the panel.
        sidePanels.add(new Rect2i(imageWidth - 3, 3, 26, 62));
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        // The buttons stack at topPos + 8, 26 and 44, just past the panel's right edge, inside the
        // side strip registered in layout.
        addRenderableWidget(new IconButton(leftPos + imageWidth + 2, topPos + 8,
                () -> menu.autoMode() ? 19 : 20,
                () -> Component.translatable(menu.autoMode()
                        ? "nexus_systems.gui.provider.auto_on" : "nexus_systems.gui.provider.auto_off"),
                () -> minecraft.gameMode.handleInventoryButtonClick(
                        menu.containerId, 0)));
        addRenderableWidget(new IconButton(leftPos + imageWidth + 2, topPos + 26,
                () -> menu.blocking() ? 23 : 24,
                () -> Component.translatable(menu.blocking()
                        ? "nexus_systems.gui.provider.blocking_on"
                        : "nexus_systems.gui.provider.blocking_off"),
                () -> minecraft.gameMode.handleInventoryButtonClick(
                        menu.containerId, 1)));
        addRenderableWidget(new IconButton(leftPos + imageWidth + 2, topPos + 44,
                () -> 28, () -> Component.translatable(
                "nexus_systems.gui.recipes.open"), this::openRecipes));
    }

    /**
     * Opens the recipe list for this provider's menu.
     */
    public void openRecipes() {
        // The new screen receives this screen and the same menu, so the list works on the
        // container that is already open.
        minecraft.setScreen(new RecipeListScreen(this, menu));
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // The info box framing the machine's name.
        NexusGui.screen(g, leftPos + INFO_X, topPos + BOX_Y, INFO_W, BOX_H);
        Block machine = menu.machine();
        // A null machine gives an empty stack. A block without an item form also gives an empty
        // (air) stack, so no icon is drawn in either case.
        ItemStack icon = machine == null ? ItemStack.EMPTY : new ItemStack(machine.asItem());
        if (!icon.isEmpty()) {
            g.item(icon, leftPos + INFO_X + 4, topPos + BOX_Y + 4);
        }
        // Small status LED in the box's corner.
        if (machine != null) {
            // The LED sits 7 pixels in from the box's right edge and 3 pixels down: a translucent
            // 5x5 halo behind a bright 3x3 core.
            int lx = leftPos + INFO_X + INFO_W - 7,
                    ly = topPos + BOX_Y + 3;
            g.fill(lx - 1, ly - 1, lx + 4, ly + 4, 0x6040C040);
            g.fill(lx, ly, lx + 3, ly + 3, 0xFF7CFF7C);
        }
        // A faint 1-pixel separator at y 88, above the player inventory that starts at y 102.
        g.fill(leftPos + 8, topPos + 88, leftPos + imageWidth - 8, topPos + 89, 0x30000000);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Label coordinates here are panel-relative (no leftPos/topPos), unlike renderContent.
        super.extractLabels(g, mouseX, mouseY);
        g.text(font, Component.translatable("nexus_systems.gui.provider.machine"),
                INFO_X, 22, 0xFF404040, false);
        boolean ok = menu.hasMachine();
        Block machine = menu.machine();
        if (machine != null) {
            // The name wraps to INFO_W - 32 = 74 pixels and starts at INFO_X + 22, which leaves
            // room for the icon drawn at INFO_X + 4.
            List<FormattedCharSequence> lines = font.split(machine.getName(), INFO_W - 32);
            if (lines.size() > 2) {
                // For more than two lines, the first line is kept and the second is shortened with
                // an ellipsis, so the name fits the 24-pixel box.
                lines = List.of(lines.get(0), fit(lines.get(1), INFO_W - 32));
            }
            // Centres the lines vertically at 9 pixels per line. One line starts at 32 + (24 - 9)
            // / 2 + 1 = 40. Two lines start at 32 + 3 + 1 = 36.
            int y = BOX_Y + (BOX_H - lines.size() * 9) / 2 + 1;
            for (FormattedCharSequence line : lines) {
                g.text(font, line, INFO_X + 22, y, 0xFFE6EDF3, false);
                y += 9;
            }
        } else {
            // With no block known, the box shows "connected" in green if hasMachine() is true,
            // otherwise "none" in orange, centred horizontally at y 40.
            Component status = Component.translatable(ok
                    ? "nexus_systems.gui.provider.connected" : "nexus_systems.gui.provider.none");
            g.text(font, status, INFO_X + (INFO_W - font.width(status)) / 2, 40,
                    ok ? 0xFF5FD35F : 0xFFF0A030, false);
        }
        // In auto mode with recognised recipes: how many of them are enabled;
        // otherwise a hint depending on whether a machine is connected.
        boolean recognised = menu.autoMode() && menu.autoCount() > 0;
        Component info = recognised
                ? Component.translatable("nexus_systems.gui.provider.recipes_on",
                menu.enabledCount(), menu.autoCount())
                : Component.translatable(ok
                ? "nexus_systems.gui.provider.cards_hint"
                : "nexus_systems.gui.provider.face_machine");
        NexusGui.wrapped(g, font, info, INFO_X, 62, INFO_W,
                recognised ? 0xFF1C7F8C : 0xFF5A5A5A);
    }

    private FormattedCharSequence fit(FormattedCharSequence line, int width) {
        // Works on plain text, so when the line is cut, its styling is dropped. A line that
        // already fits is returned unchanged. Otherwise the text is trimmed to the width minus the
        // ellipsis's width, and the ellipsis is appended.
        String text = toPlain(line);
        if (font.width(text) <= width) {
            return line;
        }
        String cut = font.plainSubstrByWidth(text, width - font.width("…")) + "…";
        return Component.literal(cut).getVisualOrderText();
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int mx = mouseX - leftPos, my = mouseY - topPos;
        // Uses the same rectangle as the info box, in panel-relative coordinates, and only while
        // nothing is carried on the cursor.
        if (mx >= INFO_X && mx < INFO_X + INFO_W && my >= BOX_Y && my < BOX_Y + BOX_H
                && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            Block machine = menu.machine();
            lines.add(machine != null ? machine.getName()
                    : Component.translatable(menu.hasMachine()
                    ? "nexus_systems.gui.provider.connected" : "nexus_systems.gui.provider.none"));
            for (FormattedCharSequence line : font.split(
                    Component.translatable("nexus_systems.gui.provider.hint"), 180)) {
                // The hint wraps at 180 pixels. Each piece is turned back into a gray literal
                // component, because the tooltip takes a component list.
                lines.add(Component.literal(toPlain(line)).withStyle(ChatFormatting.GRAY));
            }
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
    }

    private static String toPlain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        // Visits the sequence and appends each code point, ignoring style. Returning true
        // continues the visit to the end.
        seq.accept((i, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
