// Stand-in for Minecraft's Toast: only what nexus_systems calls (toasts are kept, not drawn).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Visibility getWantedVisibility();

    void update(ToastManager toasts, long timeSinceLastVisible);

    void extractRenderState(GuiGraphicsExtractor g, Font font, long timeSinceLastVisible);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility { SHOW, HIDE }
}
