/*
 * Lists the kinds of part that mount on cable faces. Each constant pairs a string id with a
 * supplier for its item, so the item is looked up only when item() is called. byId turns an id
 * back into a constant, and isScreen picks out four of the kinds.
 */
package dev.nexus.part;

import dev.nexus.registry.NexusItems;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * The parts you can mount on the faces of a cable, each with its id and item. The id also
 * forms the part's translation keys.
 */
public enum PartType {
    /**
     * The ids are all distinct, so byId can return the first match without ambiguity.
     */
    INVENTORY_CONNECTOR("inventory_connector", () -> NexusItems.INVENTORY_CONNECTOR.get()),
    IMPORTER("importer", () -> NexusItems.IMPORTER.get()),
    EXPORTER("exporter", () -> NexusItems.EXPORTER.get()),
    FLUID_CONNECTOR("fluid_connector", () -> NexusItems.FLUID_CONNECTOR.get()),
    FLUID_IMPORTER("fluid_importer", () -> NexusItems.FLUID_IMPORTER.get()),
    FLUID_EXPORTER("fluid_exporter", () -> NexusItems.FLUID_EXPORTER.get()),
    MACHINE_FEEDER("machine_feeder", () -> NexusItems.MACHINE_FEEDER.get()),
    ENERGY_EXPORTER("energy_exporter", () -> NexusItems.ENERGY_EXPORTER.get()),
    ENERGY_IMPORTER("energy_importer", () -> NexusItems.ENERGY_IMPORTER.get()),
    CHEMICAL_CONNECTOR("chemical_connector", () -> NexusItems.CHEMICAL_CONNECTOR.get()),
    CHEMICAL_IMPORTER("chemical_importer", () -> NexusItems.CHEMICAL_IMPORTER.get()),
    CHEMICAL_EXPORTER("chemical_exporter", () -> NexusItems.CHEMICAL_EXPORTER.get()),
    BLOCK_BREAKER("block_breaker", () -> NexusItems.BLOCK_BREAKER.get()),
    BLOCK_PLACER("block_placer", () -> NexusItems.BLOCK_PLACER.get()),
    TERMINAL_PANEL("terminal_panel", () -> NexusItems.TERMINAL_PANEL.get()),
    MACHINE_TERMINAL("machine_terminal", () -> NexusItems.MACHINE_TERMINAL.get()),
    ORDER_PANEL("order_panel", () -> NexusItems.ORDER_PANEL.get()),
    STOCK_MONITOR("stock_monitor", () -> NexusItems.STOCK_MONITOR.get());

    private final String id;
    /**
     * A deferred lookup: the enum does not touch NexusItems until item() is called.
     */
    private final Supplier<Item> item;

    PartType(String id, Supplier<Item> item) {
        this.id = id;
        this.item = item;
    }

    public String id() {
        return id;
    }

    /** The terminal, panel and monitor parts. */
    public boolean isScreen() {
        return this == TERMINAL_PANEL || this == MACHINE_TERMINAL || this == ORDER_PANEL || this == STOCK_MONITOR;
    }

    public Item item() {
        return item.get();
    }

    /**
     * A linear search over all constants. An unknown id, or null, returns null, so callers must
     * check the result.
     */
    public static PartType byId(String id) {
        for (PartType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
