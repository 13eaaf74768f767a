/*
 * Shows a level emitter menu with one slot, an editable numeric threshold and two toggle buttons
 * whose icons and tooltips read the menu's current state every frame. While the threshold box is
 * focused, each accepted keystroke sends the whole value to the server as a SetNumberPayload with
 * index 0. The server's value comes back through menu.threshold(), and containerTick copies it
 * into the box only while the box is unfocused and the value has changed. The toggles send
 * inventory button clicks 0 and 1, which the menu handles on the server.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.LevelEmitterMenu;
import dev.nexus.net.SetNumberPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Level emitter: one slot, a typed threshold, and toggles for direction and what is counted. */
public final class LevelEmitterScreen extends NexusScreen<LevelEmitterMenu> {
    private EditBox threshold;
    /**
     * Last server threshold written into the box; -1 means nothing has been written yet, so the
     * first tick copies the menu's value in.
     */
    private long shown = -1;

    public LevelEmitterScreen(LevelEmitterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 180;
        place(menu.slots.get(0), 8, 30);
        placePlayerInventory(8, 98);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        threshold = new EditBox(font, leftPos + 32, topPos + 31, 80, 14, Component.empty());
        // At most 10 digits and no sign, so the largest input, 9999999999, still fits in a long
        // and Long.parseLong below cannot fail on accepted text.
        threshold.setFilter(s -> s.isEmpty() || (s.length() <= 10 && s.chars().allMatch(Character::isDigit)));
        threshold.setResponder(s -> {
            // setValue in containerTick also fires this responder, so without the focus check
            // every server refresh would be echoed back as a new packet.
            if (!threshold.isFocused()) {
                return;
            }
            // Clearing the box sends 0 rather than leaving the old threshold on the server.
            long v = s.isEmpty() ? 0 : Long.parseLong(s);
            ClientPacketDistributor.sendToServer(new SetNumberPayload(menu.containerId, 0, v));
        });
        addRenderableWidget(threshold);
        addRenderableWidget(new IconButton(leftPos + 120, topPos + 30,
                () -> menu.inverted() ? 26 : 25,
                () -> Component.translatable(menu.inverted()
                        ? "nexus_systems.gui.emitter.below" : "nexus_systems.gui.emitter.above"),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
        addRenderableWidget(IconButton.item(leftPos + 138, topPos + 30,
                () -> new ItemStack(menu.contents() ? Items.WATER_BUCKET : Items.CHEST),
                () -> Component.translatable(menu.contents()
                        ? "nexus_systems.gui.count_contents" : "nexus_systems.gui.count_items"),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1)));
        // addWidgets builds a fresh, empty box, so shown is reset to make the next tick refill it
        // even if the threshold has not changed.
        shown = -1;
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Skipping this while focused keeps a tick carrying an older server value from overwriting
        // what the player is typing.
        if (!threshold.isFocused() && menu.threshold() != shown) {
            shown = menu.threshold();
            threshold.setValue(Long.toString(shown));
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        g.text(font, Component.translatable("nexus_systems.gui.emitter.amount"), 32, 20, 0xFF404040, false);
        Component rule = Component.translatable(menu.inverted()
                ? "nexus_systems.gui.emitter.rule_below" : "nexus_systems.gui.emitter.rule_above",
                menu.threshold());
        // The rule sentence is wrapped to 160 px so it fits inside the 176 px panel with the 8 px
        // margin.
        NexusGui.wrapped(g, font, rule, 8, 52, 160, 0xFF707070);
        g.text(font, Component.translatable("nexus_systems.gui.emitter.now", NexusGui.grouped(menu.amount())), 8, 72, 0xFF3FD2E4, false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // Keys go to the box and are consumed so they don't also trigger screen keybinds; code 257
        // instead drops focus, after which containerTick can resync the box from the server. Code
        // 256 is left to the superclass.
        if (threshold.isFocused() && key != 256) {
            if (key == 257) {
                threshold.setFocused(false);
            } else {
                threshold.keyPressed(event);
            }
            return true;
        }
        return super.keyPressed(event);
    }
}
