/*
 * Shows a processor's crafting status as a top-level screen: it passes a null parent to
 * CraftingStatusScreen, exposes its menu through MenuAccess, and subtitles the view with the
 * menu's used and total capacity.
 */
package dev.nexus.client.screen;

import dev.nexus.menu.ProcessorMenu;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The crafting status of a processor, with its used capacity as subtitle.
 */
public final class ProcessorStatusScreen extends CraftingStatusScreen<ProcessorMenu>
        implements MenuAccess<ProcessorMenu> {
    public ProcessorStatusScreen(ProcessorMenu menu, Inventory inventory, Component title) {
        super(null, menu, title);
    }

    @Override
    public ProcessorMenu getMenu() {
        return menu;
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("nexus_systems.processor.capacity", menu.used(), menu.capacity());
    }
}
