/*
 * Draws a liquid generator panel: a fluid gauge scaled against a fixed 8000 mB, a small arrow
 * between the two machine slots, and an energy bar on the right. The labels show the fluid name
 * and amount, then either the generation rate and energy per mB while running or a full/idle line
 * otherwise. Tooltips are checked in a fixed order of energy bar, tank, then empty input slot, and
 * the first match returns, so only one is set per frame. All values are read from the menu on each
 * call.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.FluidRender;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.machine.LiquidGeneratorMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.fluids.FluidStack;

/** Liquid generator UI: two slots, a fluid tank and a {@link MachineScreen.EnergyBar}. */
public final class LiquidGeneratorScreen extends NexusScreen<LiquidGeneratorMenu> {

    private static final int TANK_X = 8;
    private static final int TANK_Y = 18;
    private static final int TANK_W = 16;
    /**
     * Inner size of the tank; renderContent draws the frame one pixel outside this rectangle on
     * every side.
     */
    private static final int TANK_H = 52;
    /** Energy bar on the right. */
    private static final int BAR_X = 156;
    private static final int BAR_Y = 18;
    private static final int BAR_W = 10;
    private static final int BAR_H = 52;
    /**
     * Left edge of the text column; the arrow is also positioned 15 px left of it, at x 37.
     */
    private static final int TEXT_X = 52;

    public LiquidGeneratorScreen(LiquidGeneratorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 166;
        place(menu.slots.get(0), 30, 18);   // input
        place(menu.slots.get(1), 30, 54);
        placePlayerInventory(8, 84);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos + TANK_X;
        int y = topPos + TANK_Y;
        NexusGui.screen(g, x - 1, y - 1, TANK_W + 2, TANK_H + 2);

        FluidStack fluid = menu.fluid();
        // Fill ratio is clamped to 1, so overfull amounts still draw a full tank; e.g. 2000 mB
        // gives 0.25 and round(0.25 * 52) = 13 px, drawn from y + 39 down to the bottom.
        double fill = Math.min(1.0, menu.amount() / 8000.0);
        int filled = (int) Math.round(fill * TANK_H);
        // Small amounts round to zero pixels and draw nothing: 76 mB gives 0.494 px and rounds to
        // 0, while 77 mB gives 0.5005 and rounds to 1.
        if (filled > 0) {
            FluidRender.draw(g, fluid, x, y + TANK_H - filled, TANK_W, filled);
        }

        // Downward arrow between the two slots.
        int ax = leftPos + TEXT_X - 15;
        int ay = topPos + 38;
        // A 2 px wide, 10 px tall shaft, then a 6 px row and a 4 px row below it that narrow into
        // the arrow's head.
        g.fill(ax, ay, ax + 2, ay + 10, 0xFF8A949C);
        g.fill(ax - 2, ay + 8, ax + 4, ay + 10, 0xFF8A949C);
        g.fill(ax - 1, ay + 10, ax + 3, ay + 11, 0xFF8A949C);

        MachineScreen.EnergyBar.draw(g, leftPos + BAR_X, topPos + BAR_Y, BAR_W, BAR_H,
                (int) menu.energy(), (int) menu.capacity());
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        FluidStack fluid = menu.fluid();
        Component name = fluid.isEmpty()
                ? Component.translatable("nexus_systems.gui.liquid_generator.empty")
                : fluid.getHoverName();
        // Truncating to 100 px keeps the name ending at x 152, left of the energy bar at x 156.
        g.text(font, font.plainSubstrByWidth(name.getString(), 100), TEXT_X, 20, 0xFF404040, false);
        g.text(font, FluidRender.amount(menu.amount()) + " / " + FluidRender.amount(8000L),
                TEXT_X, 31, 0xFF707070, false);
        // A positive rate means fuel is being burned; otherwise the line reads full when stored
        // energy has reached capacity, which includes a capacity of 0, and idle in every other
        // case.
        if (menu.rate() > 0) {
            g.text(font, Component.translatable("nexus_systems.gui.generator.rate", menu.rate()), TEXT_X, 46,
                    0xFF5FD35F, false);
            g.text(font, Component.translatable("nexus_systems.gui.liquid_generator.per_mb", menu.fuelEnergy()),
                    TEXT_X, 57, 0xFF707070, false);
        } else {
            boolean full = menu.energy() >= menu.capacity();
            g.text(font, Component.translatable(full
                            ? "nexus_systems.gui.liquid_generator.full"
                            : "nexus_systems.gui.liquid_generator.idle"),
                    TEXT_X, 46, full ? 0xFF404040 : 0xFF707070, false);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        // hovered takes GUI-relative coordinates, so the mouse is shifted by leftPos and topPos
        // once and the same check is reused for the tank rectangle.
        if (MachineScreen.EnergyBar.hovered(mx, my, BAR_X, BAR_Y, BAR_W, BAR_H)) {
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("nexus_systems.gui.energy",
                            NexusGui.grouped(menu.energy()), NexusGui.grouped(menu.capacity()))),
                    mouseX, mouseY);
            return;
        }
        if (MachineScreen.EnergyBar.hovered(mx, my, TANK_X, TANK_Y, TANK_W, TANK_H)) {
            FluidStack fluid = menu.fluid();
            g.setComponentTooltipForNextFrame(font, List.of(
                            fluid.isEmpty()
                                    ? Component.translatable("nexus_systems.gui.liquid_generator.empty")
                                    : fluid.getHoverName(),
                            Component.literal(NexusGui.grouped(menu.amount()) + " / "
                                    + NexusGui.grouped(8000L) + " mB"),
                            Component.translatable("nexus_systems.gui.liquid_generator.tank_hint")
                                    .withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
            return;
        }
        // The hint shows only with nothing on the cursor and an empty first slot; a filled slot
        // falls through to the normal item tooltip.
        if (menu.getCarried().isEmpty() && hoveredSlot == menu.slots.get(0) && !hoveredSlot.hasItem()) {
            g.setTooltipForNextFrame(font, Component.translatable("nexus_systems.gui.liquid_generator.input_hint"),
                    mouseX, mouseY);
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
    }
}
