// Stand-in for Minecraft's CustomPacketPayload: a mod payload with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload's id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
