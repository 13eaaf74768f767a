// Stand-in for Minecraft's MenuScreens: the screen registered for each menu type, made when a menu opens.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate screen registration for " + type);
        }
    }

    /** The screen registered for the menu's type over that menu, or null when none is. */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <M extends AbstractContainerMenu> Screen create(MenuType<?> type, M menu, Inventory inventory,
            Component title) {
        // Minecraft's create instead builds the menu from a container id and sets the screen
        // itself; this one only returns the screen.
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        return factory == null ? null : factory.create(menu, inventory, title);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
