package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * C→S: fill the open menu's 3×3 input grid with one recipe layout. Each of up to 9 slots lists
 * its accepted alternatives.
 */
public record FillGridPayload(int containerId, List<List<ItemStack>> slots)
        implements CustomPacketPayload {

    /** Per-slot alternatives cap. */
    public static final int MAX_ALTERNATIVES = 256;

    public static final Type<FillGridPayload> TYPE = new Type<>(NexusMod.id("fill_grid"));

    /**
     * Two caps nest here: at most 9 slots, each with up to MAX_ALTERNATIVES stacks. Empty stacks
     * are allowed, so a blank slot can still be sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FillGridPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FillGridPayload::containerId,
                    ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ALTERNATIVES))
                            .apply(ByteBufCodecs.list(9)), FillGridPayload::slots,
                    FillGridPayload::new);

    /**
     * Orders alternatives for sending: usable ones (per the predicate) first, then unusable,
     * each preserving its original order, truncated at {@link #MAX_ALTERNATIVES}.
     */
    public static List<ItemStack> sendable(List<ItemStack> alternatives,
                                           Predicate<ItemStack> usable) {
        // Two passes keep usable alternatives ahead of unusable ones, with each group in input
        // order. The predicate may run twice per stack. For example, 300 alternatives with 10
        // usable give those 10 and then the first 246 unusable. An empty input gives an empty
        // list.
        List<ItemStack> out = new ArrayList<>(Math.min(alternatives.size(), MAX_ALTERNATIVES));
        for (ItemStack alt : alternatives) {
            if (out.size() < MAX_ALTERNATIVES && usable.test(alt)) {
                out.add(alt);
            }
        }
        for (ItemStack alt : alternatives) {
            if (out.size() < MAX_ALTERNATIVES && !usable.test(alt)) {
                out.add(alt);
            }
        }
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
