/*
 * Lays out the assembler's nine grid slots, four side-panel slots and the player inventory, then
 * draws a progress bar from the menu and labels giving progress and crafting speed derived from
 * the menu's craft time.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.AssemblerMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The assembler GUI: a 3x3 grid of slots, four more slots down a side panel, and a progress bar
 * with the crafting speed.
 */
public final class AssemblerScreen extends NexusScreen<AssemblerMenu> {
    public AssemblerScreen(final AssemblerMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 166;

        // Row-major grid: slot 4 lands at x 48, y 36.
        for (int i = 0; i < 9; i++) place(menu.slots.get(i), 30 + (i % 3) * 18, 18 + (i / 3) * 18);
        // Side slots sit at x 180, y 10 to 64, inside the side panel spanning x 173..199 and y
        // 3..87.
        for (int i = 0; i < 4; i++) place(menu.slots.get(9 + i), 180, 10 + i * 18);
        sidePanels.add(new Rect2i(173, 3, 26, 84));
        placePlayerInventory(8, 84);

        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void renderContent(final GuiGraphicsExtractor g, final float partialTick, final int mouseX, final int mouseY) {
        NexusGui.progress(g, leftPos + 94, topPos + 31, 74, menu.progress());
    }

    @Override
    protected void extractLabels(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        super.extractLabels(g, mouseX, mouseY);

        g.text(font, Component.translatable("nexus_systems.gui.assembler.progress"),
            94, 20, 0xFF404040, false);
        // crafts per second, at 20 ticks a second
        float ops = 20F / Math.max(1, menu.craftTicks());
        // Forty ticks per craft gives 0.5; max(1, …) keeps zero or negative tick counts from
        // dividing by zero, giving 20.
        g.text(font, Component.translatable("nexus_systems.gui.assembler.speed", ops),
            94, 40, 0xFF3FD2E4, false);

        NexusGui.wrapped(g, font, Component.translatable("nexus_systems.gui.assembler.cards"),
            94, 54, 76, 0xFF707070);
    }
}
