/*
 * Carries a crafting plan from server to client, written field by field by a hand-built codec
 * instead of a composite; the LINES and TREE list codecs are shared by the encode and decode
 * sides.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.storage.ItemKey;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: a crafting plan for the requested item — target, amount, outcome flags, total crafts,
 * the raw {@link #lines}, the {@link #external} summary and the indented {@link #tree} chain.
 */
public record CraftPlanPayload(ItemKey target, long amount, boolean success, boolean tooComplex,
                               long crafts, List<CraftingPlan.Line> lines, String external,
                               List<CraftingPlan.TreeRow> tree)
        implements CustomPacketPayload {

    public static final Type<CraftPlanPayload> TYPE = new Type<>(NexusMod.id("craft_plan"));

    /**
     * Raw lines have no size cap in this codec; ClientboundPayloads.sendPlan limits them to 512
     * before sending.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<CraftingPlan.Line>> LINES =
            CraftingPlan.Line.STREAM_CODEC.apply(ByteBufCodecs.list());
    /**
     * Tree rows are limited to 200 on the wire; a larger tree fails to encode, so senders must
     * trim it first.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<CraftingPlan.TreeRow>> TREE =
            CraftingPlan.TreeRow.STREAM_CODEC.apply(ByteBufCodecs.list(200));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftPlanPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The decoder reads in exactly this order, relying on Java's left-to-right
                        // evaluation of constructor arguments; reordering any write without the
                        // matching read breaks the layout.
                        ItemKey.STREAM_CODEC.encode(buf, p.target());
                        buf.writeVarLong(p.amount());
                        buf.writeBoolean(p.success());
                        buf.writeBoolean(p.tooComplex());
                        buf.writeVarLong(p.crafts());
                        LINES.encode(buf, p.lines());
                        // The external summary must fit in 64 characters, both when written and
                        // when read back.
                        buf.writeUtf(p.external(), 64);
                        TREE.encode(buf, p.tree());
                    },
                    buf -> new CraftPlanPayload(
                            ItemKey.STREAM_CODEC.decode(buf),
                            buf.readVarLong(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readVarLong(),
                            LINES.decode(buf),
                            buf.readUtf(64),
                            TREE.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
