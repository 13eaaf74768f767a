package dev.nexus.client.gui;

import dev.nexus.integration.jei.NexusJeiPlugin;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes JEI's ingredient filter text while JEI is loaded. Callers gate
 * on {@link #available()}, so without JEI the holder below never loads.
 */
public final class JeiSearch {
    private JeiSearch() {
    }

    /** Whether JEI is loaded at all; one place for that question. */
    public static boolean available() {
        // Asked on every call, with no cached answer.
        return ModList.get().isLoaded("jei");
    }

    /** The JEI ingredient filter's current text, or null when JEI is absent. */
    @Nullable
    public static String get() {
        // Jei is referenced only after the check, so the JEI plugin class stays unloaded without
        // JEI.
        return available() ? Jei.get() : null;
    }

    /** Sets JEI's ingredient filter; no-op when JEI is absent. */
    public static void set(String text) {
        if (available()) {
            Jei.set(text);
        }
    }

    /**
     * Every JEI touch lives here: this holder only runs once
     * {@link #available()} has said the mod is loaded, so no JEI class loads
     * without it.
     */
    private static final class Jei {
        /**
         * Reached only through get() and set(), both gated on available().
         */
        static String get() {
            return NexusJeiPlugin.filterText();
        }

        static void set(String text) {
            NexusJeiPlugin.setFilterText(text);
        }
    }
}
