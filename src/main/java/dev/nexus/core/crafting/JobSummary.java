package dev.nexus.core.crafting;

import dev.nexus.core.storage.ItemKey;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Immutable, client-safe snapshot of one crafting job, sent to the client for the job list.
 *
 * @param processor position of the CPU producing it
 * @param state     the job's state, encoded as an int
 */
public record JobSummary(UUID id, BlockPos processor, ItemKey target, long amount, int state, long done, long total, List<Step> steps) {

    /**
     * One output in a job's plan alongside its progress.
     *
     * @param remaining how much of this output is still to make
     * @param total     how much of it the plan makes in all
     * @param waiting   whether this step is currently waiting
     */
    public record Step(ItemKey output, long remaining, long total, boolean waiting) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Step> STREAM_CODEC = StreamCodec.composite(
                ItemKey.STREAM_CODEC, Step::output,
                ByteBufCodecs.VAR_LONG, Step::remaining,
                ByteBufCodecs.VAR_LONG, Step::total,
                ByteBufCodecs.BOOL, Step::waiting,
                Step::new);
    }

    /**
     * Decode must read fields in exactly the order encode writes them. Changing one side means
     * changing the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JobSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public JobSummary decode(RegistryFriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the buffer is read in constructor
            // parameter order.
            return new JobSummary(buf.readUUID(), buf.readBlockPos(), ItemKey.STREAM_CODEC.decode(buf),
                    buf.readVarLong(), buf.readVarInt(), buf.readVarLong(), buf.readVarLong(),
                    Step.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, JobSummary s) {
            buf.writeUUID(s.id);
            buf.writeBlockPos(s.processor);
            ItemKey.STREAM_CODEC.encode(buf, s.target);
            buf.writeVarLong(s.amount);
            // The state is sent as the plain int held in the record.
            buf.writeVarInt(s.state);
            buf.writeVarLong(s.done);
            buf.writeVarLong(s.total);
            Step.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, s.steps);
        }
    };
}
