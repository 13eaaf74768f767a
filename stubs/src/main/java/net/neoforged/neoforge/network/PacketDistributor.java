// Stand-in for NeoForge's PacketDistributor: only what nexus_systems calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        // Sends each payload separately, while NeoForge bundles several payloads into one packet.
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToClient(player, p);
    }
}
