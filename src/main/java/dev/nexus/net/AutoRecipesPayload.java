package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * S→C: the recipe list for the open automation machine's "Auto-Recipes" browser, with each
 * entry's enabled state ({@link Entry#enabled}).
 */
public record AutoRecipesPayload(int containerId, Component machine, List<Entry> entries)
        implements CustomPacketPayload {

    /**
     * One listed recipe. {@link #inputs} is a display grid of up to 9 stacks (empty = blank cell);
     * {@link #output} is the result's display stack.
     */
    public record Entry(String id, List<ItemStack> inputs, ItemStack output, boolean enabled) {

        /**
         * Inputs hold at most 9 stacks. OPTIONAL_STREAM_CODEC accepts empty stacks, which is how
         * blank grid cells and an empty output make the trip. The id uses the general string
         * limit, not a 512 cap.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Entry::id,
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(9)), Entry::inputs,
                        ItemStack.OPTIONAL_STREAM_CODEC, Entry::output,
                        ByteBufCodecs.BOOL, Entry::enabled,
                        Entry::new);
    }

    public static final Type<AutoRecipesPayload> TYPE = new Type<>(NexusMod.id("auto_recipes"));

    /**
     * Unlike the per-entry inputs, the entries list has no count limit, so a single packet carries
     * the machine's whole recipe list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoRecipesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AutoRecipesPayload::containerId,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, AutoRecipesPayload::machine,
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), AutoRecipesPayload::entries,
                    AutoRecipesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
