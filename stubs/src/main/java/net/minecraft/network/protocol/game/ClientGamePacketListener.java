// Stand-in for Minecraft's ClientGamePacketListener: the client side of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
