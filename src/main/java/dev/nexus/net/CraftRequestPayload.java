/*
 * Carries one craft request from the client, naming the menu by container id, the item, a 64-bit
 * amount and whether to start or only plan; STREAM_CODEC writes the four fields in record order.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.storage.ItemKey;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: craft {@code amount} of {@code key} from the open grid menu. Without
 * {@code submit} the server only answers with a plan; with it the craft is started.
 */
public record CraftRequestPayload(int containerId, ItemKey key, long amount, boolean submit)
        implements CustomPacketPayload {

    /**
     * The id this payload is registered and sent under, built through NexusMod.id.
     */
    public static final Type<CraftRequestPayload> TYPE = new Type<>(NexusMod.id("craft_request"));

    /**
     * The amount is a full 64-bit number; the menu rejects amounts out of range, not the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CraftRequestPayload::containerId,
            ItemKey.STREAM_CODEC, CraftRequestPayload::key,
            ByteBufCodecs.VAR_LONG, CraftRequestPayload::amount,
            ByteBufCodecs.BOOL, CraftRequestPayload::submit,
            CraftRequestPayload::new);

    /**
     * Every instance reports the single shared TYPE.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
