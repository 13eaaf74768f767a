// Stand-in for Minecraft's KeyMapping: only what nexus_systems calls; a key code and a click count a caller can set.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final IKeyConflictContext context;
    private final InputConstants.Type type;
    /**
     * Fixed at construction here; the game lets the player rebind it.
     */
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.context = context;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public IKeyConflictContext getKeyConflictContext() {
        return context;
    }

    /**
     * A SCANCODE binding never matches here; the game compares the scan code for those.
     */
    public boolean matches(KeyEvent event) {
        return type == InputConstants.Type.KEYSYM && event.key() == key;
    }

    /** Counts one press, as a key press while its context is active would. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Counts a press of the key on every mapping bound to it whose context is active. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.type == InputConstants.Type.KEYSYM && mapping.key == key && mapping.context.isActive()) {
                mapping.click();
            }
        }
    }

    public record Category(Identifier id) {}
}
