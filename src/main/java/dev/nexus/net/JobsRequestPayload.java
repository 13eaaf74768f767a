/*
 * Asks the server for the job snapshot on behalf of one open container, carrying only that
 * container's id.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client→server: ask for the job snapshot. */
public record JobsRequestPayload(int containerId) implements CustomPacketPayload {

    public static final Type<JobsRequestPayload> TYPE = new Type<>(NexusMod.id("jobs_request"));
    /**
     * VAR_INT is typed for a plain ByteBuf, so cast() retypes it to RegistryFriendlyByteBuf before
     * map() converts between the int and the record. The wire form is one VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JobsRequestPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.<RegistryFriendlyByteBuf>cast().map(JobsRequestPayload::new, JobsRequestPayload::containerId);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
