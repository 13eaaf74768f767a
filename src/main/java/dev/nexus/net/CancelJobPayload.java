/*
 * Asks the server to cancel one job, naming the menu by containerId, the processor by its block
 * position and the job by its UUID; the request travels through STREAM_CODEC under TYPE.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C→S: cancel a job on a processor. */
public record CancelJobPayload(int containerId, BlockPos processor, UUID jobId)
        implements CustomPacketPayload {

    public static final Type<CancelJobPayload> TYPE = new Type<>(NexusMod.id("cancel_job"));

    /**
     * Writes containerId as a VarInt, then the position and the UUID; decoding reads them back in
     * that same order into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelJobPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CancelJobPayload::containerId,
                    BlockPos.STREAM_CODEC, CancelJobPayload::processor,
                    UUIDUtil.STREAM_CODEC, CancelJobPayload::jobId,
                    CancelJobPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
