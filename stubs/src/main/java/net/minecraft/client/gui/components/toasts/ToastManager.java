// Stand-in for Minecraft's ToastManager: only what nexus_systems calls (keeps the added toasts).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    public void clear() {
        toasts.clear();
    }

    public List<Toast> toasts() {
        return toasts;
    }

    /**
     * Always 1.0 in this stub, where Minecraft's reads the notification display time option.
     */
    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }
}
