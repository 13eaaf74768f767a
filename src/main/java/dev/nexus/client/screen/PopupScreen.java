package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

/**
 * Common plumbing of popup screens over a container menu: carrying the
 * parent screen to return to on close, and centring the panel on the window.
 */
public abstract class PopupScreen<M extends AbstractContainerMenu> extends Screen {
    /**
     * The screen to return to on close — null closes the container instead.
     */
    @Nullable
    protected final Screen parent;
    protected final M menu;
    protected int panelWidth, panelHeight, left, top;

    protected PopupScreen(Screen parent, M menu, Component title, int width, int height) {
        super(title);
        this.parent = parent;
        this.menu = menu;
        this.panelWidth = width;
        this.panelHeight = height;
    }

    @Override
    protected void init() {
        // Centres the panel; an odd leftover rounds down.
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
    }

    @Override
    public void tick() {
        // Leaves the popup once the player's open menu is no longer this one.
        if (minecraft.player == null || minecraft.player.containerMenu != menu) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        NexusGui.panel(g, left, top, panelWidth, panelHeight);
    }

    /**
     * The standard popup title line.
     */
    protected void drawTitle(GuiGraphicsExtractor g) {
        g.text(font, title, left + 8, top + 7, 0xFF404040, false);
    }

    @Override
    public void onClose() {
        // With no parent the container is closed. Without a player it falls back to
        // setScreen(parent), which here is null.
        if (parent == null && minecraft.player != null) {
            minecraft.player.closeContainer();
        } else {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the popup does not pause a singleplayer game.
        return false;
    }
}
