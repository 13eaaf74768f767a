// Stand-in for NeoForge's NeoForge class: only what nexus_systems calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus: server ticks, level and block events, tooltips, client ticks. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
