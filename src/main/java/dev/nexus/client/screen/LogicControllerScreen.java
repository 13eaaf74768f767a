/*
 * Edits six rule rows, each with an item slot, a condition cycle button, a number box, an action
 * cycle button, an amount box, two card slots and a status LED. Cycling a button first updates the
 * menu's local copy through preview and then sends the whole rule as a SetLogicRulePayload; typing
 * in a box sends the rule directly. Server changes arrive through menu.version(): containerTick
 * refreshes unfocused boxes only when that version changes, while box visibility follows the
 * current condition and action on every tick. A master switch in the top corner sends button click
 * 0.
 */
package dev.nexus.client.screen;

import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.client.gui.CycleButton;
import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.menu.LogicControllerMenu;
import dev.nexus.net.SetLogicRulePayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Logic controller UI: one row per rule ("if condition, then action") plus a status LED. */
public final class LogicControllerScreen extends NexusScreen<LogicControllerMenu> {

    private static final int ROW_H = 22;
    private static final int TOP = 30; // top of the first row, below the column headers
    /**
     * Slot layout depends on this count: slots 0 to 5 hold the rule items, and rule i's card slots
     * are RULES + 2i and RULES + 2i + 1.
     */
    private static final int RULES = 6;

    // Column left edges, relative to the GUI.
    private static final int COND_X = 28;
    private static final int NUM_X = 76;
    private static final int ACT_X = 120;
    private static final int AMT_X = 164;
    private static final int FROM_X = 198;
    private static final int TO_X = 224;
    private static final int DOT_X = 246;

    private final EditBox[] numberBoxes = new EditBox[RULES];
    private final EditBox[] amountBoxes = new EditBox[RULES];
    /**
     * -1 differs from any version the menu reports at first, forcing the first tick to fill every
     * box.
     */
    private int seenVersion = -1;

    public LogicControllerScreen(LogicControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void layout() {
        imageWidth = 260;
        imageHeight = 262;
        for (int i = 0; i < RULES; i++) {
            // Row top in GUI coordinates, e.g. rule 2 sits at 30 + 2 + 44 = 76.
            int y = TOP + 2 + i * ROW_H;
            place(menu.slots.get(i), 8, y);
            place(menu.slots.get(RULES + 2 * i), FROM_X, y);
            place(menu.slots.get(RULES + 2 * i + 1), TO_X, y);
        }
        // Centres the 162 px player inventory in the 260 px panel: (260 - 162) / 2 = 49.
        placePlayerInventory((imageWidth - 162) / 2, 180);
        titleLabelX = 8;
        titleLabelY = 6;
    }

    @Override
    protected void addWidgets() {
        for (int i = 0; i < RULES; i++) {
            // A final copy of the loop index so each row's lambdas capture their own rule number.
            final int rule = i;
            int y = topPos + TOP + 2 + i * ROW_H;
            addRenderableWidget(new CycleButton(leftPos + COND_X, y, 46,
                    () -> Component.translatable("nexus_systems.logic.condition." + key(menu.condition(rule))),
                    () -> Component.translatable("nexus_systems.logic.condition." + key(menu.condition(rule)) + ".desc"),
                    dir -> change(rule, cycle(LogicControllerBlockEntity.Condition.values(), menu.condition(rule), dir), null)));
            numberBoxes[i] = number(leftPos + NUM_X, y + 1, 40, 10, () -> send(rule));
            addRenderableWidget(new CycleButton(leftPos + ACT_X, y, 42,
                    () -> Component.translatable("nexus_systems.logic.action." + key(menu.action(rule))),
                    () -> Component.translatable("nexus_systems.logic.action." + key(menu.action(rule)) + ".desc"),
                    dir -> change(rule, null, cycle(LogicControllerBlockEntity.Action.values(), menu.action(rule), dir))));
            // Amount is limited to 4 digits; the number box above allows 10, which still fits a
            // long.
            amountBoxes[i] = number(leftPos + AMT_X, y + 1, 30, 4, () -> send(rule));
        }
        // Master switch: pauses or resumes all rules.
        addRenderableWidget(new IconButton(leftPos + imageWidth - 24, topPos + 3,
                () -> menu.active() ? 19 : 20,
                () -> Component.translatable(menu.active()
                        ? "nexus_systems.gui.logic.active" : "nexus_systems.gui.logic.paused"),
                () -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
        // The boxes were just recreated empty, so the next tick must refill them even without a
        // version change.
        seenVersion = -1;
    }

    /**
     * Lowercases the enum name with Locale.ROOT so translation keys don't change with the system
     * locale, e.g. Status NO_TARGET gives "no_target".
     */
    private static String key(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> E cycle(E[] values, E current, int dir) {
        // floorMod wraps both ways: with four values, ordinal 0 and dir -1 give index 3, and
        // ordinal 3 with dir +1 gives index 0.
        return values[Math.floorMod(current.ordinal() + dir, values.length)];
    }

    private EditBox number(int x, int y, int width, int digits, Runnable onChange) {
        EditBox box = new EditBox(font, x, y, width, 14, Component.empty());
        box.setFilter(s -> s.isEmpty() || (s.length() <= digits && s.chars().allMatch(Character::isDigit)));
        box.setMaxLength(digits);
        box.setResponder(s -> {
            // Only typing sends; setValue from containerTick runs while unfocused and so triggers
            // nothing.
            if (box.isFocused()) {
                onChange.run();
            }
        });
        addRenderableWidget(box);
        return box;
    }

    private static long parse(EditBox box) {
        try {
            // Returns 0 for empty text and, through the catch, for any text Long.parseLong
            // rejects.
            return box.getValue().isEmpty() ? 0 : Long.parseLong(box.getValue());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void change(int rule, LogicControllerBlockEntity.Condition condition,
                        LogicControllerBlockEntity.Action action) {
        // A null argument means that part is unchanged, so each cycle button passes null for the
        // other half of the rule.
        var cond = condition != null ? condition : menu.condition(rule);
        var act = action != null ? action : menu.action(rule);
        // preview must come before send, because send reads the condition and action back from the
        // menu; it also makes the button labels change before the server replies. The amount is
        // raised to at least 1, so an empty or zero box sends 1.
        menu.preview(rule, cond, parse(numberBoxes[rule]), act, (int) Math.max(1, parse(amountBoxes[rule])));
        send(rule);
    }

    /**
     * Condition and action go as ordinals, and the numbers are read from the boxes even when
     * hidden, so a hidden box's last value still travels with the rule.
     */
    private void send(int rule) {
        ClientPacketDistributor.sendToServer(new SetLogicRulePayload(menu.containerId, rule,
                menu.condition(rule).ordinal(), parse(numberBoxes[rule]),
                menu.action(rule).ordinal(), (int) Math.max(1, parse(amountBoxes[rule]))));
    }

    @Override
    public void containerTick() {
        super.containerTick();
        for (int i = 0; i < RULES; i++) {
            // Visibility is updated every tick, before the version check, so changing a condition
            // hides or shows its box immediately.
            numberBoxes[i].visible = menu.condition(i).usesNumber;
            amountBoxes[i].visible = menu.action(i).usesAmount;
        }
        // Boxes are rewritten only when the server's rule data has changed, not on every tick.
        if (seenVersion == menu.version()) {
            return;
        }
        seenVersion = menu.version();
        for (int i = 0; i < RULES; i++) {
            // A focused box keeps the player's text; it resyncs on the next version change after
            // it loses focus.
            if (!numberBoxes[i].isFocused()) {
                numberBoxes[i].setValue(Long.toString(menu.number(i)));
            }
            if (!amountBoxes[i].isFocused()) {
                amountBoxes[i].setValue(Integer.toString(menu.amount(i)));
            }
        }
    }

    private static int color(LogicControllerBlockEntity.Status s) {
        // The switch covers every Status constant, and several statuses share a colour.
        return switch (s) {
            case DONE -> 0xFF5FD35F;
            case CRAFTING -> 0xFF3FD2E4;
            case WAITING -> 0xFFA0A8B4;
            case NOTHING, PAUSED -> 0xFFF0A030;
            case NO_TARGET, NO_PATTERN, OFFLINE -> 0xFFE04848;
            case EMPTY -> 0xFF8B8B8B;
        };
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        for (int i = 0; i < RULES; i++) {
            int y = topPos + TOP + 2 + i * ROW_H;
            // Arrow between each rule's from and to card slots.
            g.text(font, "\u2192", leftPos + FROM_X + 17, y + 4, 0xFF404040, false);
            // Status LED for the rule.
            int x = leftPos + DOT_X;
            int dy = y + 4;
            g.fill(x, dy, x + 8, dy + 8, 0xFF000000);
            // A black 8 px square with a 6 px coloured inset; ORing in 0xFF000000 forces full
            // alpha on the status colour.
            g.fill(x + 1, dy + 1, x + 7, dy + 7, 0xFF000000 | color(menu.status(i)));
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Column headers sit 10 px above the first row.
        int y = TOP - 10;
        g.text(font, Component.translatable("nexus_systems.gui.logic.if"), COND_X + 2, y, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.logic.then"), ACT_X + 2, y, 0xFF404040, false);
        g.text(font, Component.translatable("nexus_systems.gui.logic.from_to"), FROM_X, y, 0xFF404040, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int i = 0; i < RULES; i++) {
            int x = leftPos + DOT_X;
            // TOP + 6 equals the row top plus 4, matching the LED's dy in renderContent, so the
            // hover square lines up with the drawn LED.
            int y = topPos + TOP + 6 + i * ROW_H;
            if (mouseX >= x && mouseX < x + 8 && mouseY >= y && mouseY < y + 8) {
                g.setTooltipForNextFrame(font,
                        Component.translatable("nexus_systems.gui.logic.status." + key(menu.status(i))), mouseX, mouseY);
                return;
            }
        }
        if (menu.getCarried().isEmpty() && hoveredSlot != null && !hoveredSlot.hasItem()) {
            // Index relative to the first card slot: even means a from slot, odd a to slot; e.g.
            // slot 9 gives 3, the to slot of rule 1.
            int index = hoveredSlot.index - RULES;
            if (index >= 0 && index < RULES * 2) {
                g.setComponentTooltipForNextFrame(font, List.of(
                                Component.translatable(index % 2 == 0
                                        ? "nexus_systems.gui.logic.from" : "nexus_systems.gui.logic.to"),
                                Component.translatable("nexus_systems.gui.logic.card_hint")
                                        .withStyle(ChatFormatting.GRAY)),
                        mouseX, mouseY);
                return;
            }
            // A negative index lands here, and indices below RULES are the rule item slots placed
            // first in layout.
            if (hoveredSlot.index < RULES) {
                g.setComponentTooltipForNextFrame(font,
                        List.of(Component.translatable("nexus_systems.gui.logic.item_hint")), mouseX, mouseY);
                return;
            }
        }
        super.extractTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // The first focused box in any row takes the key and consumes it; codes 257 and 258 drop
        // its focus, and code 256 is left to the superclass.
        for (int i = 0; i < RULES; i++) {
            for (EditBox box : new EditBox[] { numberBoxes[i], amountBoxes[i] }) {
                if (box.isFocused() && key != 256) {
                    if (key == 257 || key == 258) {
                        box.setFocused(false);
                    } else {
                        box.keyPressed(event);
                    }
                    return true;
                }
            }
        }
        return super.keyPressed(event);
    }
}
