/*
 * Draws the solar panel interface entirely from menu values read each frame: a sky picture and
 * weather icon chosen by `menu.sun()`, a row of panel cells lit while `menu.rate()` is above zero,
 * and an energy bar from energy and capacity. The labels show the sun state, the rate and a hint
 * chosen by `menu.peak()`. The energy tooltip takes precedence over the default tooltip when the
 * bar is hovered.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.machine.SolarPanelBlockEntity;
import dev.nexus.machine.SolarPanelMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class SolarPanelScreen extends NexusScreen<SolarPanelMenu> {
    /**
     * The sky box and the energy bar are both 52 pixels tall and are positioned relative to the
     * panel origin.
     */
    private static final int
            SKY_X = 8, SKY_Y = 18, SKY_W = 40, SKY_H = 52,
            BAR_X = 156, BAR_Y = 18, BAR_W = 10, BAR_H = 52;

    public SolarPanelScreen(SolarPanelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 166;
        placePlayerInventory(8, 84);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos + SKY_X, y = topPos + SKY_Y;
        NexusGui.screen(g, x - 1, y - 1, SKY_W + 2, SKY_H + 2);
        SolarPanelBlockEntity.Sun sun = menu.sun();
        /* Sky scene for the current sun state. */
        switch (sun) {
            case SUN   -> g.fillGradient(x, y, x + SKY_W, y + SKY_H, 0xFF3F8FD8, 0xFF9CCFF2);
            case RAIN  -> g.fillGradient(x, y, x + SKY_W, y + SKY_H, 0xFF4E5B66, 0xFF8C99A3);
            case NIGHT -> g.fillGradient(x, y, x + SKY_W, y + SKY_H, 0xFF0A1024, 0xFF1D2B4F);
            case NO_SKY -> g.fill(x, y, x + SKY_W, y + SKY_H, 0xFF2A2420);
        }
        // Icons are centred horizontally in the sky and 18 pixels below its top.
        int cx = x + SKY_W / 2, cy = y + 18;
        if (sun == SolarPanelBlockEntity.Sun.SUN) {
            // The sun is made of two crossing 6×18 bars with a 12×12 square drawn over them.
            g.fill(cx - 3, cy - 9, cx + 3, cy + 9, 0xFFFFE27A);
            g.fill(cx - 9, cy - 3, cx + 9, cy + 3, 0xFFFFE27A);
            g.fill(cx - 6, cy - 6, cx + 6, cy + 6, 0xFFFFC93A);
        } else if (sun == SolarPanelBlockEntity.Sun.RAIN) {
            // The cloud is made of two overlapping rectangles, with four 1-pixel-wide drops spaced
            // 5 pixels apart below it.
            g.fill(cx - 10, cy - 4, cx + 10, cy + 4, 0xFFC9D1D8);
            g.fill(cx - 6, cy - 8, cx + 4, cy - 3, 0xFFC9D1D8);
            for (int i = 0; i < 4; i++) g.fill(cx - 8 + i * 5, cy + 7, cx - 7 + i * 5, cy + 11, 0xFF9CC4E8);
        } else if (sun == SolarPanelBlockEntity.Sun.NIGHT) {
            g.fill(cx - 5, cy - 6, cx + 5, cy + 6, 0xFFE6E8F0);
            // The crescent is formed by painting a rectangle in a night-sky color over the right
            // part of the light disc.
            g.fill(cx - 1, cy - 6, cx + 5, cy + 2, 0xFF13203F);   /* crescent cutout */
        } else {
            // Any other state, such as NO_SKY, draws four dark horizontal bands across the box.
            for (int i = 0; i < 4; i++) g.fill(x, y + 4 + i * 8, x + SKY_W, y + 6 + i * 8, 0xFF4A3F36);
        }
        /* Panel strip at the bottom of the sky, lit while generating. */
        int py = y + SKY_H - 12;
        // The strip starts 12 pixels above the sky's bottom edge and holds four 7-pixel-wide cells
        // on a 9-pixel pitch.
        g.fill(x + 2, py, x + SKY_W - 2, py + 8, 0xFF1B2733);
        for (int i = 0; i < 4; i++)
            g.fill(x + 4 + i * 9, py + 2, x + 11 + i * 9, py + 6,
                    menu.rate() > 0 ? 0xFF2E8FC0 : 0xFF2A3A48);
        /* Energy bar. */
        MachineScreen.EnergyBar.draw(g, leftPos + BAR_X, topPos + BAR_Y, BAR_W, BAR_H,
                menu.energy(), menu.capacity());
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // The text column starts at x 56, just right of the sky box, which ends at 48.
        int tx = 56;
        SolarPanelBlockEntity.Sun sun = menu.sun();
        // The translation key comes from the enum name; for example, NO_SKY gives
        // "nexus_systems.gui.solar.no_sky".
        g.text(font, Component.translatable("nexus_systems.gui.solar." + sun.name().toLowerCase(
                        Locale.ROOT)),
                tx, 20, menu.rate() > 0 ? 0xFF404040 : 0xFF707070, false);
        g.text(font, Component.translatable("nexus_systems.gui.generator.rate", menu.rate()),
                tx, 32, menu.rate() > 0 ? 0xFF5FD35F : 0xFF707070, false);
        // A peak above 20 selects the advanced hint, and both hints receive the peak value; the
        // text wraps at BAR_X - 56 - 4 = 96 pixels.
        NexusGui.wrapped(g, font, Component.translatable(menu.peak() > 20
                        ? "nexus_systems.gui.solar.hint_advanced"
                        : "nexus_systems.gui.solar.hint", menu.peak()),
                tx, 46, BAR_X - tx - 4, 0xFF707070);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The hover test uses panel-relative coordinates. On a hit, it queues the grouped energy
        // and capacity and returns, so the inherited tooltip is skipped.
        if (MachineScreen.EnergyBar.hovered(mouseX - leftPos, mouseY - topPos,
                BAR_X, BAR_Y, BAR_W, BAR_H)) {
            g.setComponentTooltipForNextFrame(font, List.of(Component.translatable(
                    "nexus_systems.gui.energy",
                    NexusGui.grouped(menu.energy()), NexusGui.grouped(menu.capacity()))),
                    mouseX, mouseY);
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
    }
}
