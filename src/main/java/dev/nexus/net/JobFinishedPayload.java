/*
 * Notifies the client that a job output finished, carrying an item icon, an amount and a done
 * flag. It has no container id field. The codec writes the stack, a VarLong and a boolean in that
 * order.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Server→client notification that a job output finished. */
public record JobFinishedPayload(ItemStack icon, long amount, boolean done) implements CustomPacketPayload {

    public static final Type<JobFinishedPayload> TYPE = new Type<>(NexusMod.id("job_finished"));
    /**
     * The optional stack codec lets icon be an empty stack. VAR_LONG keeps small amounts to a few
     * bytes while still covering the full long range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JobFinishedPayload> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, JobFinishedPayload::icon,
            ByteBufCodecs.VAR_LONG, JobFinishedPayload::amount,
            ByteBufCodecs.BOOL, JobFinishedPayload::done,
            JobFinishedPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
