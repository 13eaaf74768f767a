// Stand-in for Minecraft's EditBox: only what nexus_systems calls; really takes focus, typing and editing keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    /**
     * Ignored here; Minecraft uses the colour for the text.
     */
    public void setTextColor(int color) { }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    private void setCursorPosition(int pos) {
        cursor = Math.max(0, Math.min(value.length(), pos));
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts the text at the cursor, as far as the filter and the length limit allow. */
    private void insertText(String text) {
        // Only control characters are stripped, whereas Minecraft's filter also removes the
        // section sign.
        String insert = text.replaceAll("[\\p{Cntrl}]", "");
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (insert.length() > room) insert = insert.substring(0, room);
        String next = value.substring(0, cursor) + insert + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += insert.length();
        changed();
    }

    private void delete(int from, int to) {
        if (from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || !visible) return false;
        insertText(new String(Character.toChars(event.codepoint())));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        // There is no selection, Shift or Ctrl handling, copy or paste, unlike Minecraft's box.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (editable && cursor > 0) delete(cursor - 1, cursor); }
            case GLFW.GLFW_KEY_DELETE -> { if (editable && cursor < value.length()) delete(cursor, cursor + 1); }
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean over = isMouseOver(event.x(), event.y());
        setFocused(over && visible);
        if (over && visible) {
            // Ignores the border inset and scroll offset, which Minecraft's box takes into
            // account.
            setCursorPosition(((int) event.x() - getX()) / Font.CHAR_WIDTH);
        }
        return over && visible;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
