/*
 * Defines the mod's key category and the wireless-terminal key, default C, and registers them
 * along with the tablet lookup key. Each client tick it polls the wireless key and asks the server
 * to open the wireless terminal.
 */
package dev.nexus.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.nexus.NexusMod;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** User-remappable keybinds — rebinds appear under Controls. */
public final class NexusKeys {

    private NexusKeys() {}

    /**
     * The category id is built from "main" through NexusMod.id, and it groups the mod's keys under
     * Controls.
     */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(NexusMod.id("main"));

    /** Asks the server to open the wireless terminal. */
    public static final KeyMapping OPEN_WIRELESS = new KeyMapping(
            "key.nexus_systems.open_wireless",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_C,
            CATEGORY);

    public static void register(RegisterKeyMappingsEvent event) {
        // The category is registered before the mappings that refer to it.
        event.registerCategory(CATEGORY);
        event.register(OPEN_WIRELESS);
        event.register(dev.nexus.client.tablet.TabletOpener.LOOKUP);
    }

    public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every queued press, so presses never carry over to a later tick, and
        // each press that passes the check sends one packet.
        while (OPEN_WIRELESS.consumeClick()) {
            // Packets are sent only in a world with no screen open. Presses made at other times
            // are still consumed and simply discarded.
            if (mc.player != null && mc.screen == null) {
                ClientPacketDistributor.sendToServer(
                        dev.nexus.net.OpenWirelessPayload.INSTANCE);
            }
        }
    }
}
