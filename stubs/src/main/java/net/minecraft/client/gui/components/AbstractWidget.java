// Stand-in for Minecraft's AbstractWidget: only what nexus_systems calls; takes clicks, draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractWidget {
    private int x;
    private int y;
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    private Component message;
    @Nullable private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setMessage(Component message) { this.message = message; }

    public void setTooltip(@Nullable Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isHovered() { return isHovered; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }

    /** Draws nothing: only keeps the hover state and lets the widget extract its state. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            g.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    /**
     * Adds nothing, whereas Minecraft narrates the message and usage hints.
     */
    protected void defaultButtonNarrationText(NarrationElementOutput output) {}

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (active && visible && event.button() == 0 && isMouseOver(event.x(), event.y())) {
            // No down sound is played before the click, unlike Minecraft.
            onClick(event, doubleClick);
            return true;
        }
        return false;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(CharacterEvent event) { return false; }

    /**
     * Plays nothing, whereas Minecraft plays the button click sound.
     */
    public void playDownSound(SoundManager sounds) {}
}
