package dev.nexus.client;

import java.util.List;

/**
 * Client UI prefs.
 */
public final class NexusClientConfig {

    /** FULL matches the window height. */
    public enum Size {
        /**
         * next() cycles in declaration order, so FULL wraps back to SMALL.
         */
        SMALL(3), MEDIUM(5), LARGE(8), FULL(64);
        public final int rows;
        Size(int rows) { this.rows = rows; }
        public Size next() { return values()[(ordinal() + 1) % values().length]; }
    }

    /** Which items the terminal lists. */
    public enum View {
        ALL, STORED, CRAFTABLE, RECENT
    }

    private NexusClientConfig() {}

    public static final net.neoforged.neoforge.common.ModConfigSpec SPEC;

    public static final net.neoforged.neoforge.common.ModConfigSpec.EnumValue<Size> SIZE;
    public static final net.neoforged.neoforge.common.ModConfigSpec.EnumValue<Sort> SORT;
    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue ASCENDING;
    public static final net.neoforged.neoforge.common.ModConfigSpec.EnumValue<View> VIEW;
    /** Last open tab. */
    public static final net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<String> TAB;
    /** Pinned items (item ids), shown at the top of the terminal. */
    public static final net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> PINNED;
    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue JEI_SYNC;
    /** Recently-ordered items (item ids), newest first — the "Recent" view. */
    public static final net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> RECENT;
    /** Show finished crafting orders as a corner popup (vs a chat line). */
    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue ORDER_TOAST;
    /** Max number of recent items to remember. */
    public static final int MAX_RECENT = 27;

    static {
        var b = new net.neoforged.neoforge.common.ModConfigSpec.Builder();
        b.push("terminal");
        // The default grid size is LARGE, which is 8 rows.
        SIZE = b.comment("Item grid size: SMALL (3 rows), MEDIUM (5), LARGE (8), FULL (as tall as the window)").defineEnum("size", Size.LARGE);
        SORT = b.defineEnum("sort", Sort.AMOUNT);
        ASCENDING = b.define("ascending", false);
        VIEW = b.defineEnum("view", View.ALL);
        // The tab is stored as a free string, not an enum, so any value read back must be matched
        // by the code using it.
        TAB = b.comment("Last open tab").define("tab", "CRAFTING");
        JEI_SYNC = b.comment("Terminal search and JEI search show the same text").define("jeiSync", false);
        // The list may be empty. New entries default to "" and only strings pass validation.
        PINNED = b.comment("Items pinned to the top of the terminal (Alt + click)")
                .defineListAllowEmpty("pinned", java.util.List.<String>of(), () -> "", o -> o instanceof String);
        RECENT = b.comment("Items ordered recently, newest first (the \"Recent\" view)")
                .defineListAllowEmpty("recent", java.util.List.<String>of(), () -> "", o -> o instanceof String);
        b.pop();
        b.push("notifications");
        ORDER_TOAST = b.comment("Finished crafting orders show a corner notification with a sound (false: a chat line instead)")
                .define("orderToast", true);
        b.pop();
        SPEC = b.build();
    }

    public enum Sort { NAME, AMOUNT, MOD }

    /** Sets the value and saves the config once it has loaded. */
    public static <T> void set(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<T> value, T v) {
        value.set(v);
        if (SPEC.isLoaded()) SPEC.save();
    }

    /**
     * This is the registry id in namespace:path form, which is the form stored in PINNED and
     * RECENT.
     */
    private static String id(net.minecraft.world.item.Item item) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString();
    }

    public static boolean isPinned(net.minecraft.world.item.Item item) {
        return get(PINNED).contains(id(item));
    }

    public static void togglePin(net.minecraft.world.item.Item item) {
        // The list is copied because the value read may be the immutable default from List.of.
        java.util.List<String> list = new java.util.ArrayList<>(get(PINNED));
        // remove() returns false when the item was not pinned, so one call both unpins and pins.
        if (!list.remove(id(item))) list.add(id(item));
        set(PINNED, list);
    }

    /** Recency rank: 0 = most recent, or -1 if never ordered. */
    public static int recentIndex(net.minecraft.world.item.Item item) {
        return get(RECENT).indexOf(id(item));
    }

    /**
     * This moves the item to the front with no duplicates and trims to MAX_RECENT. For example, an
     * item at index 5 moves to 0, and with 27 entries a new item pushes the oldest out.
     */
    public static void addRecent(net.minecraft.world.item.Item item) {
        java.util.List<String> list = new java.util.ArrayList<>(get(RECENT));
        list.remove(id(item));
        list.add(0, id(item));
        while (list.size() > MAX_RECENT) list.remove(list.size() - 1);
        set(RECENT, list);
    }

    /** Reads a value — returns the default until the config has loaded. */
    public static <T> T get(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<T> value) {
        // Falling back to the default lets screens read prefs before the client config file is
        // loaded.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
}
