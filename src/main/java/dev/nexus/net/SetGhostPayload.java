/*
 * Client-to-server request to place a ghost stack into a slot of the named menu.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Client → server: put a ghost stack into a menu slot. */
public record SetGhostPayload(int containerId, int slot, ItemStack stack) implements CustomPacketPayload {
    public static final Type<SetGhostPayload> TYPE = new Type<>(NexusMod.id("set_ghost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetGhostPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetGhostPayload::containerId,
            ByteBufCodecs.VAR_INT, SetGhostPayload::slot,
            ItemStack.OPTIONAL_STREAM_CODEC, SetGhostPayload::stack,
            SetGhostPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
