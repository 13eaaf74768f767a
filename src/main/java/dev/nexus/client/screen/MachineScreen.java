/*
 * Builds the machine container screen. layout places the menu's input slots, the output slot and
 * the player inventory. renderContent draws the arrow, the progress indicator and the energy bar
 * from the menu's synced values. extractTooltip shows the energy figures while the pointer is over
 * the bar. The BAR_* constants are shared by drawing and hit-testing, so the two stay aligned.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.machine.MachineMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The machine menu: a column of input slots, the output, a progress
 * arrow, and a vertical energy bar with hover tooltip.
 */
public final class MachineScreen extends NexusScreen<MachineMenu> {
    /**
     * The bar's rectangle relative to the panel's top-left corner. draw adds leftPos/topPos to it,
     * and hovered subtracts them from the mouse position, so both work on the same rectangle.
     */
    private static final int BAR_X = 156;
    private static final int BAR_Y = 18;
    private static final int BAR_W = 10;
    private static final int BAR_H = 52;

    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 166;
        int inputs = menu.kind().inputSlots();
        for (int i = 0; i < inputs; i++) {
            // Assumes the first `inputs` menu slots are the inputs. A single input sits at y 35,
            // level with the output. More inputs stack from y 25 in steps of 20, so two inputs
            // land at 25 and 45.
            place(menu.slots.get(i), 44, inputs == 1 ? 35 : 25 + i * 20);
        }
        place(menu.slots.get(menu.outputIndex()), 110, 35);
        placePlayerInventory(8, 84);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected boolean isLargeSlot(Slot slot) {
        // Only the slot whose index equals the menu's output index is drawn large.
        return slot.index == menu.outputIndex();
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        NexusGui.blit(g, NexusGui.ARROW, leftPos + 72, topPos + 35);
        NexusGui.progress(g, leftPos + 70, topPos + 56, 30, menu.progress());
        EnergyBar.draw(g, leftPos + BAR_X, topPos + BAR_Y, BAR_W, BAR_H,
                menu.energy(), menu.capacity());
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Mouse coordinates are made panel-relative before being tested against the BAR_*
        // rectangle.
        if (EnergyBar.hovered(mouseX - leftPos, mouseY - topPos,
                BAR_X, BAR_Y, BAR_W, BAR_H)) {
            g.setComponentTooltipForNextFrame(font,
                    List.of(Component.translatable("nexus_systems.gui.energy",
                                    NexusGui.grouped(menu.energy()), NexusGui.grouped(menu.capacity())),
                            Component.translatable("nexus_systems.gui.energy.use",
                                    MachineBlockEntity.energyPerTick())), mouseX, mouseY);
            // Returning here keeps the base tooltip from replacing the energy tooltip.
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
    }

    /**
     * A framed vertical bar filled from the bottom in proportion to the
     * stored energy.
     */
    static final class EnergyBar {
        static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h,
                         int energy, int capacity) {
            NexusGui.screen(g, x - 1, y - 1, w + 2, h + 2);
            // The fraction is capped at 1, so surplus energy never overfills the bar. With h 52,
            // energy 300 and capacity 1000, this gives round(15.6) = 16 pixels. With capacity 0,
            // the double division gives infinity, which becomes a full bar, or NaN for zero
            // energy, which rounds to 0.
            int filled = (int) Math.round(h * Math.min(1.0, (double) energy / capacity));
            if (filled > 0) {
                // Fills only the bottom `filled` pixels of the bar, from y + h - filled down to y
                // + h, so an empty or negative result draws nothing.
                g.fillGradient(x, y + h - filled, x + w, y + h, 0xFFE04848, 0xFF8A1F1F);
            }
        }

        static boolean hovered(int mx, int my, int x, int y, int w, int h) {
            // The bounds are half-open: the right and bottom edges are excluded, matching the fill
            // rectangle.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
