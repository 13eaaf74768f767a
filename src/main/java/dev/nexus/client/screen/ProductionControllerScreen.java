/*
 * Edits six production rules. Each row has a slot, min and max number boxes, and a status lamp,
 * and the rows sit above the player inventory. Typing into a focused box sends a SetRulePayload
 * with that rule's two parsed values. containerTick copies the synced min/max values into every
 * unfocused box whenever menu.version() changes. addWidgets resets seenVersion, so rebuilt boxes
 * are filled on the next tick. Two icon buttons send button ids 0 and 1, and show the active state
 * and the counting mode.
 */
package dev.nexus.client.screen;

import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.ProductionControllerMenu;
import dev.nexus.net.SetRulePayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Six rule rows and the inventory. Typed amounts are sent one rule at a
 * time as a focused field changes; the rows' status lamps mirror the menu.
 */
public final class ProductionControllerScreen extends NexusScreen<ProductionControllerMenu> {
    private static final int ROW_H = 22;
    private static final int TOP = 30;
    private static final int RULES = 6;

    /**
     * Indexed by rule number. These arrays are filled by addWidgets, which must run before
     * containerTick or any send reads them.
     */
    private final EditBox[] minBoxes = new EditBox[RULES], maxBoxes = new EditBox[RULES];
    /**
     * The menu version the boxes were last filled from — a change refreshes
     * them, except for the box being edited.
     */
    private int seenVersion = -1;

    public ProductionControllerScreen(ProductionControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 176;
        imageHeight = 262;
        for (int i = 0; i < RULES; i++) {
            place(menu.slots.get(i), 8, TOP + 2 + i * ROW_H);
        }
        placePlayerInventory(8, 180);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        for (int i = 0; i < RULES; i++) {
            int rule = i;
            // rule is copied into an effectively final local for the lambdas. Both boxes of a row
            // send the same rule, always carrying both of its values.
            minBoxes[i] = number(leftPos + 32, topPos + TOP + 3 + i * ROW_H, () -> send(rule));
            maxBoxes[i] = number(leftPos + 90, topPos + TOP + 3 + i * ROW_H, () -> send(rule));
        }
        addRenderableWidget(new IconButton(leftPos + 152, topPos + 3,
                () -> menu.active() ? 19 : 20,
                () -> Component.translatable(menu.active()
                        ? "nexus_systems.gui.production.active"
                        : "nexus_systems.gui.production.paused"),
                () -> minecraft.gameMode.handleInventoryButtonClick(
                        menu.containerId, 0)));
        // One switch between the counting modes, its icon showing what is
        // counted — the chest for items, a water bucket for contents.
        addRenderableWidget(IconButton.item(leftPos + 134, topPos + 3,
                () -> new ItemStack(menu.contents() ? Items.WATER_BUCKET : Items.CHEST),
                () -> Component.translatable(menu.contents()
                        ? "nexus_systems.gui.count_contents" : "nexus_systems.gui.count_items"),
                () -> minecraft.gameMode.handleInventoryButtonClick(
                        menu.containerId, 1)));
        // -1 forces the next containerTick to refill the new boxes from the menu.
        seenVersion = -1;
    }

    private EditBox number(int x, int y, Runnable onChange) {
        EditBox box = new EditBox(font, x, y, 52, 14, Component.empty());
        // Accepts empty text or up to ten digits. Ten digits reach 9999999999, which is beyond
        // int, hence the long parsing.
        box.setFilter(s -> s.isEmpty() || s.length() <= 10 && s.chars().allMatch(Character::isDigit));
        box.setMaxLength(10);
        // Only the focused box talks to the server: the responder also fires
        // when the synced value is written back into an idle box.
        box.setResponder(s -> {
            if (box.isFocused()) {
                onChange.run();
            }
        });
        addRenderableWidget(box);
        return box;
    }

    private static long parse(EditBox box) {
        try {
            // An empty box counts as 0, and any text that Long.parseLong rejects also yields 0.
            return box.getValue().isEmpty() ? 0 : Long.parseLong(box.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void send(int rule) {
        // Each edit sends the whole rule, min and max together, so the other box's current text is
        // resent as well.
        ClientPacketDistributor.sendToServer(new SetRulePayload(menu.containerId, rule,
                parse(minBoxes[rule]), parse(maxBoxes[rule])));
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Unchanged version: the boxes are left alone, so idle text is not rewritten every tick.
        if (seenVersion == menu.version()) {
            return;
        }
        seenVersion = menu.version();
        for (int i = 0; i < RULES; i++) {
            // A focused box is skipped so synced values never overwrite what the player is typing.
            // Writes into unfocused boxes trigger the responder, which ignores them.
            if (!minBoxes[i].isFocused()) {
                minBoxes[i].setValue(Long.toString(menu.min(i)));
            }
            if (!maxBoxes[i].isFocused()) {
                maxBoxes[i].setValue(Long.toString(menu.max(i)));
            }
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        for (int i = 0; i < RULES; i++) {
            // The rule's status lamp.
            ProductionControllerBlockEntity.Status status = menu.status(i);
            // The switch covers every status. MISSING and NO_PATTERN share the red lamp.
            int color = switch (status) {
                case OK -> 0xFF5FD35F;
                case CRAFTING -> 0xFF3FD2E4;
                case MISSING, NO_PATTERN -> 0xFFE04848;
                case PAUSED -> 0xFFF0A030;
                case EMPTY -> 0xFF8B8B8B;
            };
            // Each lamp is an 8x8 black frame with a 6x6 colour core, 6 pixels below the row top.
            // ORing in 0xFF000000 keeps the core opaque.
            int x = leftPos + 150, y = topPos + TOP + 6 + i * ROW_H;
            g.fill(x, y, x + 8, y + 8, 0xFF000000);
            g.fill(x + 1, y + 1, x + 7, y + 7, 0xFF000000 | color);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Column headings sit 2 pixels right of the min and max boxes at x 32 and 90.
        g.text(font, Component.translatable("nexus_systems.gui.production.min"), 34, 20, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.production.max"), 92, 20, 0xFF404040, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int i = 0; i < RULES; i++) {
            // Uses the same 8x8 rectangle as the lamp in renderContent, in screen coordinates.
            int x = leftPos + 150, y = topPos + TOP + 6 + i * ROW_H;
            if (mouseX >= x && mouseX < x + 8 && mouseY >= y && mouseY < y + 8) {
                // The key is built from the lower-cased enum name, so NO_PATTERN reads
                // "...status.no_pattern".
                g.setTooltipForNextFrame(font, Component.translatable(
                        "nexus_systems.gui.production.status." + menu.status(i).name().toLowerCase(Locale.ROOT)),
                        mouseX, mouseY);
                return;
            }
        }
        super.extractTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        event.scancode();
        event.modifiers();
        // While a box is focused it takes every key except Escape, so typing
        // does not trigger screen shortcuts.
        for (int i = 0; i < RULES; i++) {
            for (EditBox box : new EditBox[]{minBoxes[i], maxBoxes[i]}) {
                // Key codes follow GLFW: 256 is Escape, 257 Enter, 258 Tab. Escape falls through
                // to super.keyPressed even while a box is focused.
                if (box.isFocused() && key != 256) {
                    if (key == 257 || key == 258) {
                        box.setFocused(false); // Enter / Tab: leave the box
                    } else {
                        box.keyPressed(event);
                    }
                    // Consuming the key here keeps it from reaching the container screen's own
                    // handling.
                    return true;
                }
            }
        }
        return super.keyPressed(event);
    }
}
