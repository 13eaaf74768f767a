/*
 * Adds the terminal tabs' own slots and buttons to the shared grid screen, through the hooks
 * GridScreen calls: layoutSection places slots, addSectionWidgets adds buttons and renderSection
 * draws the arrow. Each hook branches on tab(), so only the crafting or patterns tab gets a
 * layout. The charge slot is handled outside the section, in layout, renderContent and
 * extractTooltip. Button clicks go to the server as inventory button ids 0 to 11. The patterns tab
 * depends on the processing flag, and containerTick re-lays it whenever that flag no longer
 * matches laidOutProcessing.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.PriorityField;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** The grid screen's terminal sections: the crafting tab's 3x3 grid with its result and resolve buttons, the pattern tab's inputs, outputs, cards, processing toggle, substitutes button, priority field and encode button, and the energy tab's charge slot. */
public final class TerminalScreen extends GridScreen<TerminalMenu> {
    // Column positions inside the section for the crafting and pattern layouts.
    private static final int SECTION = 60;
    private static final int GRID_LEFT = 36;
    private static final int CRAFT_ARROW_LEFT = 100;
    private static final int RESULT_LEFT = 136;
    /**
     * x of the fill-grid button, in line with the arrow column.
     */
    private static final int CRAFT_FILL_X = 104;
    private static final int INPUT_LEFT = 32;
    /**
     * Also the x of the priority field, which sits below the pattern arrow.
     */
    private static final int PATTERN_ARROW_LEFT = 90;
    private static final int OUTPUT_LEFT = 120;
    private static final int CARD_LEFT = 158;

    // Patterns-tab layout can shift when the processing flag flips; remember what the slots
    // currently reflect so the section is re-laid on change.
    private boolean laidOutProcessing;
    /** The substitutes button, present only in the patterns tab; null otherwise. */
    @Nullable
    private IconButton substitutesButton;

    public TerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * The section height, 60, that this screen reports to GridScreen.
     */
    @Override protected int sectionHeight() { return SECTION; }

    /** Fixed position of the charge slot, placed the same in every tab; it is drawn only in the energy tab. */
    private static final int CHARGE_X = 148;
    private static final int CHARGE_Y = 59;

    @Override
    protected void layout() {
        super.layout();
        // Runs after super.layout(), so this is the last position set for the charge slot.
        place(menu.slots.get(menu.chargeSlot()), CHARGE_X, CHARGE_Y);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        super.renderContent(g, partialTick, mouseX, mouseY);
        // Only the energy tab draws the charge slot's frame.
        if (tab() != TerminalTab.ENERGY) return;
        NexusGui.slot(g, leftPos + CHARGE_X, topPos + CHARGE_Y);
        // The ⚡ hint only while the slot is empty.
        if (!menu.slots.get(menu.chargeSlot()).hasItem()) {
            g.centeredText(font, "⚡", leftPos + CHARGE_X + 8, topPos + CHARGE_Y + 4, -1007568);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        Slot charge = menu.slots.get(menu.chargeSlot());
        // The hint needs four conditions: the energy tab, an empty charge slot, an empty cursor,
        // and the mouse over the slot's 16x16 area.
        if (tab() == TerminalTab.ENERGY && !charge.hasItem() && menu.getCarried().isEmpty()
                && isHovering(charge.x, charge.y, 16, 16, mouseX, mouseY)) {
            g.setTooltipForNextFrame(font,
                    Component.translatable("nexus_systems.gui.energy_tab.charge_hint"), mouseX, mouseY);
        }
    }

    @Override
    protected void layoutSection(int top) {
        // Crafting grid slots 0 to 8 fill a 3x3 block: i % 3 gives the column and i / 3 the row.
        // For example, i = 5 sits at x 36 + 36 = 72 on row y + 18.
        int y = top + 3;
        if (tab() == TerminalTab.CRAFTING) {
            for (int i = 0; i < 9; i++)
                place(menu.slots.get(i), GRID_LEFT + i % 3 * 18, y + i / 3 * 18);
            // The result slot is on the middle row, the same row the arrow is drawn at.
            place(menu.slots.get(9), 141, y + 18); // the arrow is drawn in renderSection
        } else if (tab() == TerminalTab.PATTERNS) {
            // Records the flag this layout used, so that containerTick can spot a later flip.
            laidOutProcessing = menu.isProcessing();
            for (int i = 0; i < 9; i++)
                place(menu.slots.get(10 + i), INPUT_LEFT + i % 3 * 18, y + i / 3 * 18);
            // Output slots 19 to 21 are stacked in processing mode. In crafting mode only slot 19
            // shows, on the middle row, and the other two are hidden.
            for (int i = 0; i < 3; i++) {
                Slot out = menu.slots.get(19 + i);
                if (laidOutProcessing) place(out, OUTPUT_LEFT, y + i * 18);
                else if (i == 0) place(out, OUTPUT_LEFT, y + 18);
                else hide(out);
            }
            // Card slots 22 and 23 go at the top and bottom rows of the right column.
            place(menu.slots.get(22), CARD_LEFT, y);
            place(menu.slots.get(23), CARD_LEFT, y + 36);
        }
    }

    /**
     * Only menu slot 9, the crafting result, counts as large.
     */
    @Override protected boolean isLargeSlot(Slot slot) { return slot.index == 9; }

    private void button(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void addSectionWidgets() {
        int y = topPos + sectionTop + 3;
        // Cleared first, so a tab that has no substitutes button leaves it null and containerTick
        // skips it.
        substitutesButton = null;
        if (tab() == TerminalTab.CRAFTING) {
            addRenderableWidget(new IconButton(leftPos + 12, y, () -> 9,
                    () -> Component.translatable("nexus_systems.gui.clear_grid"), () -> button(0)));
            addRenderableWidget(new IconButton(leftPos + 12, y + 20, () -> 15,
                    () -> Component.translatable("nexus_systems.gui.clear_grid_inventory"), () -> button(1)));
            // Balance the grid's stacks, and fill it.
            addRenderableWidget(new IconButton(leftPos + 12, y + 40, () -> 32,
                    () -> Component.translatable("nexus_systems.gui.balance_grid"), () -> button(6)));
            addRenderableWidget(new IconButton(leftPos + CRAFT_FILL_X, y + 40, () -> 33,
                    () -> Component.translatable("nexus_systems.gui.fill_grid"), () -> button(7)));
        } else if (tab() == TerminalTab.PATTERNS) {
            addRenderableWidget(new IconButton(leftPos + 10, y,
                    () -> menu.isProcessing() ? 11 : 10,
                    () -> Component.translatable(menu.isProcessing()
                            ? "nexus_systems.gui.mode.processing" : "nexus_systems.gui.mode.crafting"),
                    () -> button(3)));
            addRenderableWidget(new IconButton(leftPos + 10, y + 20, () -> 9,
                    () -> Component.translatable("nexus_systems.gui.clear_pattern"), () -> button(4)));
            substitutesButton = addRenderableWidget(IconButton.item(leftPos + 10, y + 40,
                    () -> new ItemStack(menu.substitutes() ? Items.BIRCH_PLANKS : Items.OAK_PLANKS),
                    () -> Component.translatable(menu.substitutes()
                            ? "nexus_systems.gui.substitutes.on" : "nexus_systems.gui.substitutes.off"),
                    () -> button(5)));
            // Steps map to button ids: +1 gives 8, −1 gives 9, any other positive step gives 10,
            // and anything else gives 11. For example, a step of 5 gives 10 and a step of 0 gives
            // 11.
            addRenderableWidget(new PriorityField(
                    leftPos + PATTERN_ARROW_LEFT, y + 38, 24,
                    menu::priority,
                    step -> button(step == 1 ? 8 : step == -1 ? 9 : step > 0 ? 10 : 11)));
            addRenderableWidget(new IconButton(leftPos + 158, y + 18, () -> 14,
                    () -> Component.translatable("nexus_systems.gui.encode"), () -> button(2)));
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Re-lays only the slots when the processing flag changes. The widgets already read the
        // flag through suppliers.
        if (tab() == TerminalTab.PATTERNS && laidOutProcessing != menu.isProcessing())
            layoutSection(sectionTop);
        // only for crafting patterns in the patterns tab
        if (substitutesButton != null)
            substitutesButton.visible = tab() == TerminalTab.PATTERNS && !menu.isProcessing();
    }

    @Override
    protected void renderSection(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Any tab other than crafting uses the pattern arrow column. The y is the middle slot row.
        int arrow = tab() == TerminalTab.CRAFTING ? CRAFT_ARROW_LEFT
                : PATTERN_ARROW_LEFT;
        NexusGui.blit(g, NexusGui.ARROW, leftPos + arrow, topPos + sectionTop + 3 + 18);
    }

}
