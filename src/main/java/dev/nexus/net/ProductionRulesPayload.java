/*
 * Server-to-client snapshot of a production controller, tagged with the container id so the client
 * can match it to the open screen.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: a controller's active flag, thresholds and rule statuses. */
public record ProductionRulesPayload(int containerId, boolean active,
                                     List<Long> min, List<Long> max,
                                     List<Integer> status) implements CustomPacketPayload {
    public static final Type<ProductionRulesPayload> TYPE = new Type<>(NexusMod.id("production_rules"));

    /**
     * Each list is capped at 16 entries and is encoded on its own, so the codec does not force
     * min, max and status to have the same length. Thresholds use VAR_LONG, so values beyond int
     * range survive. Field order here defines the byte order on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProductionRulesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ProductionRulesPayload::containerId,
            ByteBufCodecs.BOOL, ProductionRulesPayload::active,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(16)), ProductionRulesPayload::min,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(16)), ProductionRulesPayload::max,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), ProductionRulesPayload::status,
            ProductionRulesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
