/*
 * Shows a corner toast for a finished crafting order, with the item icon, a fixed title and a line
 * giving the amount and item name. The text is built once, in the constructor. Each update call
 * recomputes visibility from how long the toast has been shown. extractRenderState then draws the
 * background, both texts and the icon at fixed pixel offsets.
 */
package dev.nexus.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** "Order done" corner popup. */
public class JobToast implements Toast {

    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/recipe");
    private static final long SHOW_MS = 5_000L;

    private final ItemStack icon;
    private final Component title;
    private final Component line;

    public JobToast(ItemStack icon, long amount) {
        this.icon = icon;
        this.title = Component.translatable("nexus_systems.toast.order_done");
        this.line = Component.translatable("nexus_systems.toast.order_done.line",
                amount, icon.getHoverName());
    }

    /**
     * Starts as SHOW so the toast appears at once; only update changes it.
     */
    private Toast.Visibility visibility = Toast.Visibility.SHOW;

    @Override
    public Toast.Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager toasts,
            long timeSinceLastVisible) {
        // Hides the toast once it has been visible for 5,000 ms times the notification-time
        // multiplier. For example, a multiplier of 2 keeps it up for 10,000 ms.
        visibility = timeSinceLastVisible >= SHOW_MS * toasts.getNotificationDisplayTimeMultiplier()
                ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long timeSinceLastVisible) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, this.width(), this.height());
        // Colors are ARGB with full alpha, and the false argument draws the text without a shadow.
        g.text(font, title, 30, 7, 0xFF1F7A8C, false);
        // The line is cut to the toast width minus 36 pixels so it stays inside the background.
        // With a width of 160, that leaves 124 pixels.
        g.text(font, font.substrByWidth(line, this.width() - 36).getString(), 30, 18, 0xFF000000, false);
        g.fakeItem(icon, 8, 8);
    }
}
