/*
 * Sends network diagnostics lines to the client for the menu named by containerId, encoded and
 * decoded by STREAM_CODEC under TYPE.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.grid.NetworkDiagnostics;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S→C: network diagnostics lines for the open menu, at most 64. */
public record DiagnosticsPayload(int containerId, List<NetworkDiagnostics.Line> lines)
        implements CustomPacketPayload {

    public static final Type<DiagnosticsPayload> TYPE =
            new Type<>(NexusMod.id("diagnostics"));

    /**
     * The list is capped at 64 lines: a sender with more must trim first, since encoding more
     * fails and decoding rejects a larger count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DiagnosticsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DiagnosticsPayload::containerId,
                    NetworkDiagnostics.Line.STREAM_CODEC.apply(ByteBufCodecs.list(64)),
                    DiagnosticsPayload::lines,
                    DiagnosticsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
