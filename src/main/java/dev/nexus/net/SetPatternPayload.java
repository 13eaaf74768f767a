/*
 * Defines a custom packet payload that carries a pattern edit for an open container: the container
 * id, a processing flag, and up to nine input and three output item stacks. STREAM_CODEC writes
 * and reads these fields in the order they are declared, and TYPE identifies the payload.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public record SetPatternPayload(int containerId, boolean processing, List<ItemStack> inputs, List<ItemStack> outputs)
        implements CustomPacketPayload {
    public static final Type<SetPatternPayload> TYPE = new Type<>(NexusMod.id("set_pattern"));
    /**
     * The codec handles fields strictly in the listed order. list(9) and list(3) cap the list
     * lengths, and the optional stack codec lets empty stacks take up entries, so a blank input
     * slot can still hold its position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetPatternPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetPatternPayload::containerId,
            ByteBufCodecs.BOOL, SetPatternPayload::processing,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(9)), SetPatternPayload::inputs,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(3)), SetPatternPayload::outputs,
            SetPatternPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
