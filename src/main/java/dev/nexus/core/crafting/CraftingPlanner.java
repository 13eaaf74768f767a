package dev.nexus.core.crafting;

import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Resolves a request against a stock counter into a recipe chain, simulating
 * consumption by removing from the given stock.
 * <p>
 * Resolution per item, in order: take from leftover surplus (earlier crafts'
 * byproducts), take from stock, then craft via a pattern that can supply it.
 * Recipe cycles and the depth/call budget do not hang the planner — an item
 * already being crafted higher up the chain is reported missing instead.
 */
public final class CraftingPlanner {
	/** Recipe chains deeper than this are reported incomplete, not expanded. */
	public static final int MAX_DEPTH = 32;
	/** Hard ceiling on craft() expansions. */
	public static final int MAX_CALLS = 20_000;

	private final Function<ItemKey, List<PatternDetails>> patterns;
	private final Predicate<ItemKey> linked;
	private final KeyCounter fromLinked = new KeyCounter();
	private final KeyCounter stock;
	private final KeyCounter surplus = new KeyCounter();
	private final KeyCounter used = new KeyCounter();
	private final KeyCounter crafted = new KeyCounter();
	private final KeyCounter missing = new KeyCounter();
	private final Map<PatternDetails, Long> steps = new LinkedHashMap<>();
	private final Set<ItemKey> inProgress = new HashSet<>();
	private int calls;
	private boolean tooComplex;

	public CraftingPlanner(Function<ItemKey, List<PatternDetails>> patterns, KeyCounter stock) {
		this(patterns, stock, key -> false);
	}

	public CraftingPlanner(Function<ItemKey, List<PatternDetails>> patterns, KeyCounter stock, Predicate<ItemKey> linked) {
		this.patterns = patterns;
		this.stock = stock;
		this.linked = linked;
	}

	/**
	 * The stock passed in is drained in place, and the returned plan holds this planner's own
	 * counters. A second call adds to the same state.
	 */
	public CraftingPlan plan(ItemKey target, long amount) {
		craft(target, amount, 0);
		return new CraftingPlan(target, amount, used, crafted, missing, steps, tooComplex, "", fromLinked);
	}

	private void request(ItemKey key, long amount, int depth) {
		// Byproducts are consumed before stock. Example: a request of 5 with surplus 2 and stock 1
		// crafts 2.
		long fromSurplus = surplus.remove(key, amount);
		long left = amount - fromSurplus;
		long fromStock = stock.remove(key, left);
		used.add(key, fromStock);
		left -= fromStock;
		if (left > 0) craft(key, left, depth);
	}

	/**
	 * An input with several valid items: drain leftover surplus of any
	 * alternative, then satisfy from stock, favouring the richest, and craft
	 * the first alternative only as the last resort.
	 */
	private void requestAny(List<ItemKey> alts, long amount, int depth) {
		long left = amount;
		for (ItemKey k : alts) {
			if (left <= 0) break;
			left -= surplus.remove(k, left);
		}
		List<ItemKey> byStock = new ArrayList<>(alts);
		// Sorted by descending stock. The sort is stable, so ties keep the order of the
		// alternatives.
		byStock.sort(Comparator.comparingLong(stock::get).reversed());
		for (ItemKey k : byStock) {
			if (left <= 0) break;
			long got = stock.remove(k, left);
			used.add(k, got);
			left -= got;
		}
		if (left > 0) craft(alts.get(0), left, depth);
	}

	private void craft(ItemKey key, long need, int depth) {
		// calls counts every expansion, including trials that are rolled back, so the ceiling
		// covers the whole plan.
		if (++calls > MAX_CALLS || depth > MAX_DEPTH) {
			tooComplex = true;
			missing.add(key, need);
			return;
		}
		List<PatternDetails> options = patterns.apply(key);
		// A recipeless input that a linked network carries is served from there
		// instead of being reported missing. Pattern recipes still win.
		if (options.isEmpty() && depth > 0 && linked.test(key)) {
			fromLinked.add(key, need);
			return;
		}
		// Recipe cycles would otherwise recurse into themselves forever when the
		// base stock runs dry.
		if (options.isEmpty() || inProgress.contains(key)) {
			missing.add(key, need);
			return;
		}
		// More than one way to make it: try each and keep the first that adds
		// nothing missing. If every option leaves something missing, commit to
		// the first.
		if (options.size() > 1) {
			for (PatternDetails option : options) {
				// The snapshot includes stock because a trial consumes it.
				Snapshot before = snapshot();
				long missingBefore = missing.total();
				use(option, key, need, depth);
				// A trial that trips tooComplex is rolled back like one that leaves items missing.
				if (missing.total() == missingBefore && !tooComplex) return;
				restore(before);
			}
		}
		// Reached with state restored after all trials fail, or directly when there is only one
		// option.
		use(options.get(0), key, need, depth);
	}

	private void use(PatternDetails pattern, ItemKey key, long need, int depth) {
		long perCraft = pattern.outputAmount(key);
		// Ceiling division. Example: need 10 at 4 per craft gives 3 crafts, producing 12 with 2
		// left over.
		long crafts = (need + perCraft - 1) / perCraft;
		// While inputs are resolved, a nested request for this same key is reported missing
		// instead of recursing.
		inProgress.add(key);
		try {
			for (PatternDetails.Amount in : pattern.inputs()) {
				long amount = Math.multiplyExact(in.amount(), crafts);
				List<ItemKey> alts = pattern.alternativesOf(in.key());
				if (alts.size() == 1) request(in.key(), amount, depth + 1);
				else requestAny(alts, amount, depth + 1);
			}
		} catch (ArithmeticException overflow) {
			// An input amount that overflows a long marks the plan as too complex.
			tooComplex = true;
			missing.add(key, need);
			inProgress.remove(key);
			return;
		}
		inProgress.remove(key);
		for (PatternDetails.Amount out : pattern.outputs()) {
			long produced = out.amount() * crafts;
			if (out.key().equals(key)) {
				crafted.add(key, produced);
				// Only the requested key is reduced by need. The remainder and all other outputs
				// go to surplus for later requests.
				produced -= need;
			}
			if (produced > 0) surplus.add(out.key(), produced);
		}
		// Sums the crafts when the same pattern is used again elsewhere in the tree.
		steps.merge(pattern, crafts, Long::sum);
	}

	private record Snapshot(KeyCounter stock, KeyCounter surplus, KeyCounter used,
							KeyCounter crafted, KeyCounter missing,
							KeyCounter fromLinked, Map<PatternDetails, Long> steps, boolean tooComplex) {}

	private Snapshot snapshot() {
		return new Snapshot(stock.copy(), surplus.copy(), used.copy(), crafted.copy(), missing.copy(),
			fromLinked.copy(), new LinkedHashMap<>(steps), tooComplex);
	}

	private void restore(Snapshot s) {
		reset(stock, s.stock);
		reset(surplus, s.surplus);
		reset(used, s.used);
		reset(crafted, s.crafted);
		reset(missing, s.missing);
		reset(fromLinked, s.fromLinked);
		steps.clear();
		steps.putAll(s.steps);
		tooComplex = s.tooComplex;
	}

	/**
	 * Cleared and refilled in place, so the counter objects themselves stay the same.
	 */
	private static void reset(KeyCounter target, KeyCounter source) {
		target.clear();
		target.addAll(source);
	}
}
