package dev.nexus.core.bus;

import dev.nexus.core.storage.AccessMode;
import dev.nexus.core.storage.ItemFilter;

/** Per-host knobs the shared storage-bus panel edits. */
public interface StorageBusSettings {
    BusContext context();

    ItemFilter filter();

    int priority();

    /**
     * Applies a new priority for this host.
     */
    void setPriority(int value);

    /** Whether the network may extract from and/or insert into this storage. */
    AccessMode mode();

    void cycleMode();

    /** Which resource this host exposes; chemical/fluid hosts override. */
    default boolean fluid() { return false; }

    /**
     * Defaults are false, so item hosts need no override.
     */
    default boolean chemical() { return false; }
}
