/*
 * A popup over a grid menu that asks how many of one item key to craft. The text field accepts
 * digits only, and step buttons change the value, with Shift making each step ten times larger.
 * Next, or Enter, sends a CraftRequestPayload with its flag false for the chosen amount. It then
 * opens the plan screen for the same key and amount, and that screen waits for the server's plan.
 * Next stays disabled while the text is empty or zero.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.menu.GridMenu;
import dev.nexus.net.CraftRequestPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** How many of the selected item to craft, with quick increment and decrement steps. */
public final class CraftAmountScreen extends PopupScreen<GridMenu> {
    /**
     * Each step gets a column with a "+" button above a "-" button.
     */
    private static final int[] STEPS = {1, 10, 100, 1000};

    private final ItemKey key;
    private EditBox amount;
    private Button next;

    public CraftAmountScreen(Screen parent, GridMenu menu,
                             ItemKey key) {
        super(parent, menu, Component.translatable("nexus_systems.gui.craft_amount.title"), 186, 128);
        this.key = key;
    }

    @Override
    protected void init() {
        super.init();
        amount = new EditBox(font, left + 75, top + 44, 102, 16, Component.translatable("nexus_systems.gui.amount"));
        // Allows empty text or up to nine digits, so the largest value is 999,999,999. That fits a
        // long and matches the clamp in add.
        amount.setFilter(text -> text.isEmpty() || text.length() <= 9 && text.chars().allMatch(Character::isDigit));
        // The box is created new on each init, so it starts at 1.
        amount.setValue(amount.getValue().isEmpty() ? "1" : amount.getValue());
        // Keeps Next's enabled state in step with every edit, including the edits made by the step
        // buttons.
        amount.setResponder(value -> updateNext());
        addRenderableWidget(amount);
        setInitialFocus(amount);
        for (int index = 0; index < STEPS.length; index++) {
            final int step = STEPS[index];
            // Columns sit 42 pixels apart. For example, index 2 puts both buttons at left + 93.
            addRenderableWidget(Button.builder(Component.literal("+" + step), b -> add(step)).bounds(left + 9 + index * 42, top + 66, 40, 16).build());
            addRenderableWidget(Button.builder(Component.literal("-" + step), b -> add(-step)).bounds(left + 9 + index * 42, top + 84, 40, 16).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.back"), b -> onClose()).bounds(left + 9, top + panelHeight - 23, 60, 16).build());
        next = addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.next"), b -> next()).bounds(left + panelWidth - 69, top + panelHeight - 23, 60, 16).build());
        // The responder ran while next was still null, so Next's first state has to be set here
        // once the button exists.
        updateNext();
    }

    /**
     * Empty or unparsable text counts as 0, and both updateNext and next() treat 0 as no valid
     * amount.
     */
    private long value() {
        try { return Long.parseLong(amount.getValue()); } catch (NumberFormatException malformed) { return 0; }
    }

    /**
     * The delta is multiplied in long, so it cannot overflow, and the result is clamped to [1,
     * 999,999,999]. For example, 5 with "-10" gives -5, which becomes 1. With Shift, "+1000" on
     * 999,999,000 gives 1,000,009,000, which becomes 999,999,999.
     */
    private void add(int delta) {
        long value = value();
        long multiplier = Minecraft.getInstance().hasShiftDown() ? 10 : 1;
        long next = Math.max(1, Math.min(999_999_999, value + (long) delta * multiplier));
        // Setting the value fires the responder, which refreshes Next.
        amount.setValue(Long.toString(next));
    }

    private void updateNext() {
        // The null check covers the call made during init before Next is built.
        if (next != null) next.active = value() > 0;
    }

    private void next() {
        long requested = value();
        // Needed because Enter reaches this method even while Next is disabled.
        if (requested <= 0) return;
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, key, requested, false));
        // Passes the same parent on, so backing out of or closing the plan screen returns to the
        // screen that opened this popup.
        minecraft.setScreen(new CraftPlanScreen(parent, menu, key, requested));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Both Enter keys submit and consume the event. next() ignores them when the amount is
        // invalid.
        if (event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_RETURN || event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_NUMPADENTER) {
            next(); return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        drawTitle(graphics);
        NexusGui.slot(graphics, left + 9, top + 21);
        graphics.item(key.displayStack(), left + 9, top + 21);
        // The item name is cut to the panel width minus 40 pixels so it stays inside the panel.
        graphics.text(font, font.plainSubstrByWidth(key.displayStack().getHoverName().getString(), panelWidth - 40), left + 31, top + 25, 0xFF404040, false);
        graphics.text(font, Component.translatable("nexus_systems.gui.amount"), left + 9, top + 48, 0xFF404040, false);
    }
}
