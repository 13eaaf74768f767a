package dev.nexus.core.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.nexus.core.storage.ItemKey;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * The immutable, persisted description of one crafting pattern: what goes in and what comes out.
 *
 * @param processing true: a processing pattern (inputs are handed to a machine that produces the
 *                   outputs); false: a crafting-grid recipe
 */
public record EncodedPattern(boolean processing, List<Entry> inputs, List<Entry> outputs, boolean substitutes, int priority) {

    /** Largest pattern priority; priorities are clamped to -MAX_PRIORITY..MAX_PRIORITY. */
    public static final int MAX_PRIORITY = 99;

    /**
     * One slot of an ingredient list: which key goes in, and how many.
     *
     * @param slot the crafting-grid position for crafting patterns, or the input/output slot index for
     *             processing ones
     */
    public record Entry(int slot, ItemKey key, int count) {
        /**
         * These field names are the persisted format. Renaming one stops saved entries from
         * loading.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slot").forGetter(Entry::slot),
                ItemKey.CODEC.fieldOf("item").forGetter(Entry::key),
                Codec.INT.fieldOf("count").forGetter(Entry::count)
        ).apply(i, Entry::new));
        /**
         * The field order here is the wire order, and both sides must agree.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::slot,
                ItemKey.STREAM_CODEC, Entry::key,
                ByteBufCodecs.VAR_INT, Entry::count,
                Entry::new
        );
    }

    /** Slots in a 3x3 crafting grid. */
    public static final int CRAFTING_SLOTS = 9;
    /** Processing patterns take up to this many inputs. */
    public static final int PROCESSING_INPUTS = 9;
    /** Processing patterns produce up to this many outputs. */
    public static final int PROCESSING_OUTPUTS = 3;

    /**
     * substitutes and priority are optional, so data without them loads as false and 0.
     */
    public static final Codec<EncodedPattern> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("processing").forGetter(EncodedPattern::processing),
            Entry.CODEC.listOf().fieldOf("inputs").forGetter(EncodedPattern::inputs),
            Entry.CODEC.listOf().fieldOf("outputs").forGetter(EncodedPattern::outputs),
            Codec.BOOL.optionalFieldOf("substitutes", false).forGetter(EncodedPattern::substitutes),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(EncodedPattern::priority)
    ).apply(i, EncodedPattern::new));
    /**
     * The wire order must match on both ends. Reordering fields breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedPattern> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, EncodedPattern::processing,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedPattern::inputs,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedPattern::outputs,
            ByteBufCodecs.BOOL, EncodedPattern::substitutes,
            ByteBufCodecs.VAR_INT, EncodedPattern::priority,
            EncodedPattern::new
    );

    /**
     * This compact constructor also runs when either codec decodes, so decoded patterns are
     * normalized too.
     */
    public EncodedPattern {
        inputs = List.copyOf(inputs); // defensive: callers may pass a mutable list
        outputs = List.copyOf(outputs);
        // Processing patterns always store false here, whatever was passed in.
        substitutes = substitutes && !processing; // substitution only applies to crafting patterns
        // For example, 150 becomes 99 and -200 becomes -99.
        priority = Math.max(-MAX_PRIORITY, Math.min(MAX_PRIORITY, priority));
    }

    /** Convenience constructor with no substitution and neutral priority. */
    public EncodedPattern(boolean processing, List<Entry> inputs, List<Entry> outputs) {
        this(processing, inputs, outputs, false, 0);
    }

    /** Convenience constructor with neutral priority. */
    public EncodedPattern(boolean processing, List<Entry> inputs, List<Entry> outputs, boolean substitutes) {
        this(processing, inputs, outputs, substitutes, 0);
    }

    /** The first (primary) output key for indexing; null when there are no outputs. */
    public @Nullable ItemKey primaryOutput() {
        // This key is what CraftingService indexes patterns under.
        return this.outputs.isEmpty() ? null : this.outputs.get(0).key();
    }

    /**
     * Returns 0 when the pattern has no outputs, matching primaryOutput returning null.
     */
    public int primaryCount() {
        return this.outputs.isEmpty() ? 0 : this.outputs.get(0).count();
    }
}
