package dev.nexus.menu;

import dev.nexus.core.cell.CellTier;
import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.registry.NexusItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The terminal's top tab bar. Item tabs show the item grid; the fluid,
 * energy, chemical, diagnostics and access tabs show their own dashboards.
 */
public enum TerminalTab {
    /**
     * The suppliers defer the registry lookups until an icon is requested, rather than running
     * them at enum initialisation.
     */
    CRAFTING(() -> new ItemStack(Items.CRAFTING_TABLE)),
    PATTERNS(() -> new ItemStack(NexusItems.ENCODED_PATTERN.get())),
    ITEMS(() -> new ItemStack(Items.CHEST)),
    FLUIDS(() -> new ItemStack(Items.WATER_BUCKET)),
    ENERGY(() -> new ItemStack(NexusItems.ENERGY_CELL.get())),
    DIAGNOSTICS(() -> new ItemStack(Items.SPYGLASS)),
    CHEMICALS(() -> new ItemStack(NexusItems.CHEMICAL_CELLS.get(CellTier.BASIC).get())),
    ACCESS(() -> new ItemStack(Items.PLAYER_HEAD));

    private final Supplier<ItemStack> icon;

    TerminalTab(Supplier<ItemStack> icon) {
        this.icon = icon;
    }

    /** The tab button's icon. Fresh per call. */
    public ItemStack icon() {
        return icon.get();
    }

    /** Translation key for the tab button. */
    public String translationKey() {
        // For example, DIAGNOSTICS gives "nexus_systems.gui.tab.diagnostics". Locale.ROOT keeps
        // the lowercasing independent of the system locale.
        return "nexus_systems.gui.tab." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether this tab shows the item rows/grid (versus a dashboard). */
    public boolean showsItems() {
        // Any tab not listed here shows the item grid.
        return this != FLUIDS && this != ENERGY && this != CHEMICALS && this != ACCESS && this != DIAGNOSTICS;
    }

    /**
     * The given tabs, with CHEMICALS added when the chemical bridge is
     * available.
     */
    public static List<TerminalTab> available(TerminalTab... tabs) {
        List<TerminalTab> out = new ArrayList<>(List.of(tabs));
        // Chemicals go just before ENERGY when present, otherwise at the end.
        if (ChemicalBridge.available()) {
            // For example, [CRAFTING, ITEMS, ENERGY] becomes [CRAFTING, ITEMS, CHEMICALS, ENERGY].
            // Without ENERGY, CHEMICALS is appended.
            out.add(out.indexOf(ENERGY) >= 0 ? out.indexOf(ENERGY) : out.size(), CHEMICALS);
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /** Resolves a tab by name, ignoring case, defaulting to CRAFTING. */
    public static TerminalTab byName(String name) {
        for (TerminalTab tab : values()) {
            if (tab.name().equalsIgnoreCase(name)) {
                return tab;
            }
        }
        // Unknown names fall back to CRAFTING, and so does null, because equalsIgnoreCase(null) is
        // false.
        return CRAFTING;
    }
}
