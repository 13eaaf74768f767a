/*
 * Lays out a filter menu as two rows of nine filter slots, two card slots below them and the
 * player inventory. It then draws the labels, including a mode readout that depends on which cards
 * sit in the card slots. A clear button sends button id 0 to the menu through the game mode. An
 * empty card slot gets its own tooltip while the cursor holds nothing.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.CellFilterMenu;
import dev.nexus.registry.NexusItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

/** Filter slots, card slots and the inverter/fuzzy mode readout. */
public final class CellFilterScreen extends NexusScreen<CellFilterMenu> {
    /**
     * Shared by the card slot placement and the mode readout text, so the two stay on the same
     * row.
     */
    private static final int CARDS_Y = 100;

    public CellFilterScreen(CellFilterMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override
    protected void layout() {
        this.imageWidth = 176; this.imageHeight = 222;
        // Assumes the menu's first 18 slots are the filter slots. For example, index 10 is column
        // 1, row 1, which gives x 26 and y 48.
        for (int index = 0; index < 18; index++) place(menu.slots.get(index), 8 + index % 9 * 18, 30 + index / 9 * 18);
        // The card slots begin at menu.cardStart() and land at x 8 and x 26.
        for (int index = 0; index < 2; index++) place(menu.slots.get(menu.cardStart() + index), 8 + index * 18, CARDS_Y);
        placePlayerInventory(8, 140);
        titleLabelX = 8; titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        // Button id 0 is all the server-side menu receives. What clearing does is decided there,
        // not on this screen.
        addRenderableWidget(new IconButton(leftPos + 152, topPos + 3, () -> 9, () -> Component.translatable("nexus_systems.gui.cell_filter.clear"),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
    }

    /**
     * Checks both card slots and is true if either holds the given item, so the card's position
     * does not matter.
     */
    private boolean has(Item card) {
        for (int index = 0; index < 2; index++) if (menu.cards().getItem(index).is(card)) return true;
        return false;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        graphics.text(font, Component.translatable("nexus_systems.gui.filter"), 8, 20, 0xFF404040, false);
        NexusGui.wrapped(graphics, font, Component.translatable("nexus_systems.gui.cell_filter.hint"), 8, 70, 160, 0xFF707070);
        graphics.text(font, Component.translatable("nexus_systems.gui.cell_filter.cards"), 8, 90, 0xFF404040, false);
        // Read on every frame, so the readout changes as soon as a card is moved in or out.
        boolean inverter = has(NexusItems.INVERTER_CARD.get()), fuzzy = has(NexusItems.FUZZY_CARD.get());
        graphics.text(font, Component.translatable(inverter ? "nexus_systems.gui.cell_filter.mode_block" : "nexus_systems.gui.cell_filter.mode_allow"),
                48, CARDS_Y + 1, inverter ? 0xFFF0A030 : 0xFF404040, false);
        graphics.text(font, Component.translatable(fuzzy ? "nexus_systems.gui.cell_filter.compare_item" : "nexus_systems.gui.cell_filter.compare_exact"),
                48, CARDS_Y + 10, 0xFF707070, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only for an empty card slot while nothing is carried. The slot's menu index must fall in
        // [cardStart, cardStart + 2). Every other case falls through to the normal tooltip.
        if (menu.getCarried().isEmpty() && hoveredSlot != null && !hoveredSlot.hasItem()
                && menu.slots.indexOf(hoveredSlot) >= menu.cardStart() && menu.slots.indexOf(hoveredSlot) < menu.cardStart() + 2) {
            graphics.setComponentTooltipForNextFrame(font, List.of(Component.translatable("nexus_systems.gui.cell_filter.card_slot"),
                    Component.translatable("nexus_systems.tooltip.fuzzy_card").withStyle(ChatFormatting.GRAY),
                    Component.translatable("nexus_systems.tooltip.inverter_card").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            return;
        }
        super.extractTooltip(graphics, mouseX, mouseY);
    }
}
