/*
 * Opens the Tablet screen, either on a given page or from the look-up key pressed over a container
 * screen. The key handler converts the mouse position to GUI-scaled coordinates. It asks a Nexus
 * grid for an ingredient under the mouse first, falls back to the hovered slot, and maps the item
 * to a page through TabletBook.pageFor. The current screen is handed to the new TabletScreen as
 * the one it was opened from.
 */
package dev.nexus.client.tablet;

import com.mojang.blaze3d.platform.InputConstants;

import dev.nexus.client.NexusKeys;
import dev.nexus.client.screen.GridScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Opens the Tablet, and looks up the hovered item with the look-up key. */
public final class TabletOpener {
    /**
     * Bound to G by default and limited to the GUI conflict context, so it only competes with keys
     * used while a screen is open.
     */
    public static final KeyMapping LOOKUP = new KeyMapping("key.nexus_systems.tablet_lookup", KeyConflictContext.GUI,
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, NexusKeys.CATEGORY);

    private TabletOpener() {
    }

    public static void open(@Nullable String pageId) {
        Minecraft minecraft = Minecraft.getInstance();
        // A null id and an id with no matching page both give the screen a null page.
        minecraft.setScreen(new TabletScreen(minecraft.screen, pageId == null ? null : TabletBook.page(pageId)));
    }

    /** The screen key hook for the look-up key over every container screen. */
    public static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!LOOKUP.matches(event.getKeyEvent()) || !LOOKUP.getKeyConflictContext().isActive()) {
            return;
        }

        // Pressing the key inside the Tablet does nothing here, so no second Tablet is stacked on
        // the first.
        if (event.getScreen() instanceof TabletScreen) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The raw mouse position is in window pixels, and scaling by GUI width over window width
        // gives screen coordinates: x 960 in a 1920-pixel window with a 480-wide GUI becomes 240.
        double mouseX = minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double mouseY = minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
        ItemStack stack = ItemStack.EMPTY;
        // First the Nexus grid, which can report an ingredient under the mouse
        // that is not held in a slot.
        if (event.getScreen() instanceof GridScreen<?> grid) {
            ItemStack ingredient = grid.ingredientUnderMouse(mouseX, mouseY);
            if (ingredient != null) {
                stack = ingredient;
            }
        }

        // The hovered slot is checked only when the grid reported nothing.
        if (stack.isEmpty() && event.getScreen() instanceof AbstractContainerScreen<?> container
            && container.getSlotUnderMouse() != null) {
            stack = container.getSlotUnderMouse().getItem();
        }

        if (stack.isEmpty()) {
            return;
        }

        TabletBook.Page page = TabletBook.pageFor(stack.getItem());
        if (page == null) {
            return;
        }

        minecraft.setScreen(new TabletScreen(event.getScreen(), page));
        // Cancelling keeps the container screen from also handling the key.
        event.setCanceled(true);
    }
}
