// Stand-in for Minecraft's AbstractContainerScreen: only what nexus_systems calls; slot clicks go to the server menu.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;
    @Nullable protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        hoveredSlot = findSlot(mouseX, mouseY);
        extractLabels(g, mouseX, mouseY);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            g.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
        }
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    @Override
    public final void tick() {
        super.tick();
        // Only a missing player skips the tick here; Minecraft's closes the container when the
        // player is dead or removed.
        if (minecraft.player != null) {
            containerTick();
        }
    }

    protected void containerTick() {}

    @Nullable
    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    @Nullable
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double mx = mouseX - leftPos;
        double my = mouseY - topPos;
        return mx >= x - 1 && mx < x + width + 1 && my >= y - 1 && my < y + height + 1;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        Slot slot = findSlot(event.x(), event.y());
        hoveredSlot = slot;
        int button = event.button();
        if (slot != null) {
            // Only pickup and shift quick-move in this stub; Minecraft's also starts
            // drag-splitting, gathers stacks on a double click and clones with the middle button
            // in creative.
            ContainerInput type = minecraft.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
            slotClicked(slot, slot.index, button, type);
            return true;
        }
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
            slotClicked(null, -999, button, ContainerInput.PICKUP);
            return true;
        }
        return false;
    }

    /** Hands the click to the game mode, which runs it on the server menu. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput type) {
        if (slot != null) {
            slotId = slot.index;
        }
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, type, minecraft.player);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        // Fixed keys in this stub: E here and 1 to 9 below, where Minecraft's checks the inventory
        // and hotbar key bindings and also swaps with the offhand as button 40.
        if (event.key() == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        if (hoveredSlot != null && event.key() >= GLFW.GLFW_KEY_1 && event.key() <= GLFW.GLFW_KEY_9) {
            slotClicked(hoveredSlot, hoveredSlot.index, event.key() - GLFW.GLFW_KEY_1, ContainerInput.SWAP);
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        if (minecraft.screen == this) {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
