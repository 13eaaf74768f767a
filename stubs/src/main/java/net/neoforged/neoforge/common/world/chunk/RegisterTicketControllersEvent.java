// Stand-in for NeoForge's RegisterTicketControllersEvent: only what nexus_systems calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private static final List<TicketController> CONTROLLERS = new ArrayList<>();

    public void register(TicketController controller) {
        CONTROLLERS.add(controller);
    }

    /** Every controller registered so far. */
    public static List<TicketController> controllers() {
        return List.copyOf(CONTROLLERS);
    }
}
