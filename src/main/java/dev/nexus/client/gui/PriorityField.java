/*
 * A 14px-tall priority widget that never stores the number itself: it reads it from the supplier
 * each frame and reports only signed steps to the consumer. A left click or upward scroll sends
 * +step, a right click or downward scroll sends -step, and the step is 10 while shift is held.
 * Rendering draws the well, an optional hover tint and the centered signed number, and rebuilds
 * the tooltip only when the value changes.
 */
package dev.nexus.client.gui;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A priority input: a recessed well with the number CENTERED in it.
 * Click = +step, right-click = -step, scrolling up or down likewise; the
 * step is 10 with shift held, 1 otherwise.
 */
public final class PriorityField extends AbstractWidget {

    private final IntSupplier value;
    private final IntConsumer change;
    /**
     * Starts at Integer.MIN_VALUE so the first render builds a tooltip, unless the supplier
     * returns exactly that value.
     */
    private int lastValue = Integer.MIN_VALUE; // tooltip cache

    public PriorityField(int x, int y, int width, IntSupplier value,
            IntConsumer change) {
        super(x, y, width, 14, Component.empty());
        this.value = value;
        this.change = change;
    }

    /**
     * Shift is checked when each event arrives, so one held key changes every later click or
     * scroll.
     */
    private static int step() {
        return Minecraft.getInstance().hasShiftDown() ? 10 : 1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (!active || !visible || !isMouseOver(mouseX, mouseY)
                || (button != 0 && button != 1)) {
            return false;
        }
        // Only the delta is passed on; the new number appears when the next render reads the
        // supplier.
        change.accept(button == 0 ? step() : -step());
        playDownSound(Minecraft.getInstance().getSoundManager());
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX,
            double scrollY) {
        if (!active || !visible || !isMouseOver(mouseX, mouseY)
                || scrollY == 0) {
            return false;
        }
        // Unlike a click, a scroll plays no sound.
        change.accept(scrollY > 0 ? step() : -step());
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX,
            int mouseY, float partialTick) {
        int v = value.getAsInt();
        NexusGui.field(g, getX(), getY(), width, height);
        if (isHovered()) {
            g.fill(getX() + 1, getY() + 1, getX() + width - 1,
                    getY() + height - 1, 0x203FD2E4);
        }
        // Positive values get a plus sign, so 5 shows "+5", -3 shows "-3", and 0 shows "0" in the
        // dim color.
        String text = (v > 0 ? "+" : "") + v;
        Font font = Minecraft.getInstance().font;
        // Centered horizontally: with width 40 and a 12px text, the text starts at x + 14.
        g.text(font, text, getX() + (width - font.width(text)) / 2,
                getY() + 3, v == 0 ? NexusGui.TEXT_DIM : NexusGui.ACCENT, false);
        if (v != lastValue) {
            lastValue = v;
            setTooltip(Tooltip.create(Component
                    .translatable("nexus_systems.gui.priority", text)
                    .append("\n")
                    .append(Component.translatable(
                            "nexus_systems.gui.priority.help"))));
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
