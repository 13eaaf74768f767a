// Stand-in for Minecraft's Screen: only what nexus_systems calls; a widget list that takes clicks, keys and typing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    @Nullable private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sets the window size, drops the old widgets and runs init. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void resize(int width, int height) {
        init(width, height);
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void setFocused(@Nullable AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player,
                minecraft.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
    }

    public void tick() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(g);
    }

    /**
     * Draws nothing in this stub, where Minecraft's fills the screen with a dark gradient.
     */
    protected void extractTransparentBackground(GuiGraphicsExtractor g) {}

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseReleased(event)) return true;
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here; Minecraft's first asks shouldCloseOnEsc and also moves focus
        // with Tab and the arrow keys.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }
}
