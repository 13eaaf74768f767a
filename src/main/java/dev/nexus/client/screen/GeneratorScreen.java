/*
 * Draws the generator's panel: a fuel slot, a 16x16 burn indicator above it that fills from the
 * bottom, a vertical energy bar at the right drawn by MachineScreen.EnergyBar, and a rate label.
 * Hovering the energy bar shows the grouped stored and capacity figures in place of the normal
 * tooltip.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.machine.GeneratorMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The energy generator's GUI: a fuel slot, a burn bar, and the machine's own energy beside it. */
public final class GeneratorScreen extends NexusScreen<GeneratorMenu> {

    /**
     * Bounds of the energy bar, relative to the panel; renderContent and extractTooltip use the
     * same numbers so drawing and hover agree.
     */
    private static final int BAR_X = 156;
    private static final int BAR_Y = 18;
    private static final int BAR_W = 10;
    private static final int BAR_H = 52;

    public GeneratorScreen(GeneratorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        this.imageWidth = 176;
        this.imageHeight = 166;
        place(menu.slots.get(0), 80, 44);
        placePlayerInventory(8, 84);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // The burn bar.
        int x = leftPos + 80;
        // The indicator sits 22 pixels above the fuel slot at (80, 44) and shares its x.
        int y = topPos + 22;
        int h = 16;
        NexusGui.screen(g, x - 1, y - 1, 18, h + 2);
        // The fill grows upward from the bottom edge, e.g. a burn of 0.5 fills the lower 8 of 16
        // pixels.
        int filled = Math.round(h * menu.burn());
        if (filled > 0) {
            g.fillGradient(x, y + h - filled, x + 16, y + h, 0xFFFFD040, 0xFFE06010);
        }

        MachineScreen.EnergyBar.draw(g, leftPos + BAR_X, topPos + BAR_Y, BAR_W, BAR_H,
                menu.energy(), menu.capacity());
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // The generator's output rate.
        g.text(font, Component.translatable("nexus_systems.gui.generator.rate",
                40), 8, 48, 0xFF404040, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The hover test works in panel-relative coordinates. Returning early keeps the slot
        // tooltips from also showing over the bar.
        if (MachineScreen.EnergyBar.hovered(mouseX - leftPos, mouseY - topPos, BAR_X, BAR_Y, BAR_W, BAR_H)) {
            g.setComponentTooltipForNextFrame(font,
                    List.of(Component.translatable("nexus_systems.gui.energy",
                            NexusGui.grouped(menu.energy()), NexusGui.grouped(menu.capacity()))),
                    mouseX, mouseY);
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
    }
}
