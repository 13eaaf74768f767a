/*
 * Turns input into signed steps for the caller's consumer and reads its label and tooltip fresh
 * from suppliers on every frame, so the button itself keeps no cycle state. Clicks and scrolls
 * both end in `step.accept(±1)`, and the caller changes its own value; the next render then shows
 * the new label. The tooltip is rebuilt only when the supplied text differs from the last one
 * seen.
 */
package dev.nexus.client.gui;

import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A wide cycle button: left click or scroll up steps forward, right click or scroll
 * down steps back. It reports the step instead of rewriting a label; label and
 * tooltip come from suppliers.
 */
public final class CycleButton extends AbstractWidget {
    private final Supplier<Component> label;
    private final Supplier<Component> tooltip;
    private final IntConsumer step;
    /**
     * Starts null, so the first render always builds a tooltip, because `equals(null)` is false.
     */
    private Component lastTooltip;

    public CycleButton(int x, int y, int width, Supplier<Component> label, Supplier<Component> tooltip, IntConsumer step) {
        // The height is fixed at 16 and the message is empty, because the visible text comes from
        // `label` on each render.
        super(x, y, width, 16, Component.empty());
        this.label = label;
        this.tooltip = tooltip;
        this.step = step;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y();
        int button = event.button();
        // Only the left button (0, step +1) and right button (1, step -1) are handled; any other
        // button returns false and the event goes on to other widgets.
        if (active && visible && isMouseOver(mouseX, mouseY)
                && (button == 0 || button == 1)) {
            step.accept(button == 0 ? 1 : -1);
            playDownSound(Minecraft.getInstance().getSoundManager());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A scroll with `scrollY` of 0 (horizontal only) is ignored; unlike a click, a scroll step
        // plays no sound.
        if (active && visible && isMouseOver(mouseX, mouseY) && scrollY != 0) {
            step.accept(scrollY > 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        NexusGui.nineSlice(g, NexusGui.button(isHovered() ? 1 : 0), 3, getX(), getY(), width, height);
        Font font = Minecraft.getInstance().font;
        // The label is trimmed to `width - 4`, then centred by its trimmed width: at width 100
        // with a 60px text it starts at x + 20.
        String text = font.plainSubstrByWidth(label.get().getString(), width - 4);
        g.text(font, text, getX() + (width - font.width(text)) / 2, getY() + 4,
                0xFF404040, false);
        // The state changes under the cursor; a stale bubble answers a question
        // already changed by the click.
        var tip = tooltip.get();
        if (!tip.equals(lastTooltip)) {
            lastTooltip = tip;
            setTooltip(Tooltip.create(tip));
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
