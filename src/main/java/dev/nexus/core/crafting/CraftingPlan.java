package dev.nexus.core.crafting;

import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A resolved crafting tree: what to pull from the network, what to craft
 * (grouped per distinct pattern), and what is missing.
 */
public record CraftingPlan(
	ItemKey target,
	long amount,
	KeyCounter used,
	KeyCounter crafted,
	KeyCounter missing,
	Map<PatternDetails, Long> steps,
	/** Search budget exhausted or too deep. */
	boolean tooComplex,
	/**
	 * Who resolved this (empty = plain item craft). External plans carry their
	 * output upfront in {@link #crafted} and have no steps.
	 */
	String external,
	/** Items served from linked networks. */
	KeyCounter fromLinked
) {
	/**
	 * An empty string means a plain item craft.
	 */
	public boolean isExternal() {
		return !external.isEmpty();
	}
	/** Row cap for {@link #tree()}. */
	public static final int MAX_TREE_ROWS = 200;
	private static final int MAX_TREE_DEPTH = 16;

	/**
	 * A plan that is not an item tree at all: {@code amount} of {@code target}
	 * is already promised and only needs storing.
	 */
	public static CraftingPlan external(ItemKey target, long amount, String by) {
		KeyCounter crafted = new KeyCounter();
		crafted.add(target, amount);
		return new CraftingPlan(target, amount, new KeyCounter(), crafted, new KeyCounter(), Map.of(), false, by, new KeyCounter());
	}

	public boolean success() {
		// An external plan has no steps, so emptiness does not disqualify it:
		// the crafted map carries the promised output.
		return isExternal() || (missing.isEmpty() && !tooComplex && !steps.isEmpty());
	}

	/** Total crafter operations across all patterns. */
	public long totalCrafts() {
		long sum = 0;
		for (long v : steps.values()) sum += v;
		return sum;
	}

	/** One row of the tree view: where an item comes from. */
	public record TreeRow(int depth, ItemKey key, long amount, int source) {
		public static final int CRAFT = 0;
		public static final int STORAGE = 1;
		public static final int MISSING = 2;
		public static final int LINKED = 3;

		public static final StreamCodec<RegistryFriendlyByteBuf, TreeRow> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, TreeRow::depth,
			ItemKey.STREAM_CODEC, TreeRow::key,
			ByteBufCodecs.VAR_LONG, TreeRow::amount,
			ByteBufCodecs.VAR_INT, TreeRow::source,
			TreeRow::new);
	}

	/**
	 * Flattened recipe tree: each crafted item expands into its inputs down to
	 * leaves, which are marked as storage, missing or linked. Cycles and depths
	 * beyond {@link #MAX_TREE_DEPTH} end as leaves; output is capped at
	 * {@link #MAX_TREE_ROWS} rows.
	 */
	public List<TreeRow> tree() {
		List<TreeRow> out = new ArrayList<>();
		Map<ItemKey, PatternDetails> producer = new HashMap<>();
		for (PatternDetails p : steps.keySet())
			for (PatternDetails.Amount o : p.outputs())
				producer.putIfAbsent(o.key(), p);
		branch(out, target, amount, 0, producer, new HashSet<>());
		return out;
	}

	private void branch(List<TreeRow> out, ItemKey key, long need, int depth,
						Map<ItemKey, PatternDetails> producer, Set<ItemKey> path) {
		// The cap is checked before each row, so once it is reached, later subtrees are dropped
		// entirely.
		if (out.size() >= MAX_TREE_ROWS) return;
		PatternDetails p = producer.get(key);
		// path holds the keys on the current branch only. A key that recurs on it ends as a leaf
		// instead of looping.
		if (p != null && !path.contains(key) && depth < MAX_TREE_DEPTH) {
			out.add(new TreeRow(depth, key, need, TreeRow.CRAFT));
			// Ceiling division, with Math.max keeping a zero output amount from dividing by zero.
			// Example: need 10 at 4 per craft gives 3 crafts, and each input is scaled by 3.
			long crafts = (need + p.outputAmount(key) - 1) / Math.max(1, p.outputAmount(key));
			path.add(key);
			for (PatternDetails.Amount in : p.inputs())
				branch(out, in.key(), in.amount() * crafts, depth + 1, producer, path);
			// Removed after the children are expanded, so sibling branches can expand the same
			// item again.
			path.remove(key);
			return;
		}
		// External plans mark every leaf linked, and linked takes precedence over missing.
		int source = isExternal() || fromLinked.get(key) > 0 ? TreeRow.LINKED
			: missing.get(key) > 0 ? TreeRow.MISSING : TreeRow.STORAGE;
		out.add(new TreeRow(depth, key, need, source));
	}

	/** One row: what from stock vs what must be crafted, for one item. */
	public record Line(ItemKey key, long fromStorage, long toCraft, long missing, boolean linked) {
		public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
			ItemKey.STREAM_CODEC, Line::key,
			ByteBufCodecs.VAR_LONG, Line::fromStorage,
			ByteBufCodecs.VAR_LONG, Line::toCraft,
			ByteBufCodecs.VAR_LONG, Line::missing,
			ByteBufCodecs.BOOL, Line::linked,
			Line::new);
	}

	/**
	 * Per-item breakdown. {@code toCraft} is the crafted amount plus what is
	 * served from linked networks.
	 */
	public List<Line> lines() {
		// Insertion order puts missing items first, then linked, crafted and used. A key present
		// in several counters yields one line.
		Set<ItemKey> keys = new LinkedHashSet<>();
		keys.addAll(missing.keys());
		keys.addAll(fromLinked.keys());
		keys.addAll(crafted.keys());
		keys.addAll(used.keys());
		List<Line> out = new ArrayList<>(keys.size());
		for (ItemKey k : keys) {
			long linked = fromLinked.get(k);
			// Example: crafted 8 plus linked 2 gives toCraft 10.
			out.add(new Line(k, used.get(k), crafted.get(k) + linked, missing.get(k), linked > 0));
		}
		return out;
	}

}
