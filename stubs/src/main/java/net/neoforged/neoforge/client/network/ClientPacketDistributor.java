// Stand-in for NeoForge's ClientPacketDistributor: only what nexus_systems calls; payloads go through the
// in-process wire to the server handler of the connected player.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToServer(p);
        }
    }
}
