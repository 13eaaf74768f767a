/*
 * Runs its action when pressed and draws a frame cell chosen by state, then either a sheet icon
 * or, when built through `item`, a live item stack. Icon, item and tooltip are all suppliers read
 * at render time. The tooltip is only recreated when its text changes, as in `CycleButton`.
 */
package dev.nexus.client.gui;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A 16px square button carrying one icon-sheet cell (or a real item), with a
 * tooltip that follows its supplier.
 */
public final class IconButton extends AbstractButton {
    private final IntSupplier icon;
    @Nullable private Supplier<ItemStack> item;
    private final Supplier<Component> tooltip;
    private final Runnable action;
    private Component lastTooltip;

    public IconButton(int x, int y, IntSupplier icon, Supplier<Component> tooltip, Runnable action) {
        super(x, y, 16, 16, Component.empty());
        this.icon = icon;
        this.tooltip = tooltip;
        this.action = action;
    }

    /** A button that draws a real item instead of a sheet cell: same frame, same
     * tooltip handling. */
    public static IconButton item(int x, int y, Supplier<ItemStack> item, Supplier<Component> tooltip, Runnable action) {
        // The icon supplier returns -1, and it is never read because a non-null `item` takes the
        // item branch in `extractContents`.
        var b = new IconButton(x, y, () -> -1, tooltip, action);
        b.item = item;
        return b;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A disabled button draws cell 3 even when hovered; otherwise hover or keyboard focus
        // selects 1 and idle selects 0.
        int state = !active ? 3 : isHoveredOrFocused() ? 1 : 0;
        NexusGui.blit(g, NexusGui.button(state), getX(), getY());
        if (item != null) {
            g.item(item.get(), getX(), getY());
        } else {
            NexusGui.blit(g, NexusGui.icon(icon.getAsInt()), getX(), getY());
        }
        // Comparing by `equals` rebuilds the tooltip only when the supplier returns different
        // text, not on every frame.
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
