/*
 * Sends the network's list of active JobSummary records from server to client. The list is the
 * payload's only content.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.crafting.JobSummary;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server→client: the network's active-job snapshot. */
public record JobsPayload(List<JobSummary> jobs) implements CustomPacketPayload {

    public static final Type<JobsPayload> TYPE = new Type<>(NexusMod.id("jobs"));
    /**
     * The list codec is mapped onto the record, using the constructor to decode and jobs() to
     * encode, so the wire form is a length prefix followed by each summary.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JobsPayload> STREAM_CODEC =
            JobSummary.STREAM_CODEC.apply(ByteBufCodecs.list()).map(JobsPayload::new, JobsPayload::jobs);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
