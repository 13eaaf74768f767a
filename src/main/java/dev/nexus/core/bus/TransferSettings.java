package dev.nexus.core.bus;

import dev.nexus.core.storage.ItemFilter;

/**
 * The shared configuration surface of the grid↔machine transfer hosts:
 * all hosts expose this view, so one menu edits any.
 */
public interface TransferSettings {
    BusContext context();

    boolean isExport();

    ItemFilter filter();

    UpgradeSlots upgrades();

    boolean craftMissing();

    /**
     * Hosts where crafting does not apply leave this as a no-op.
     */
    void toggleCraftMissing();

    /** Which resource this host moves; hosts for other resources override. */
    default boolean fluid() {
        return false;
    }

    /**
     * Item hosts keep fluid, chemical and world all false.
     */
    default boolean chemical() {
        return false;
    }

    /**
     * Defaults to false, so item hosts need no override.
     */
    default boolean world() {
        return false;
    }
}
