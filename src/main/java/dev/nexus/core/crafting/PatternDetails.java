package dev.nexus.core.crafting;

import dev.nexus.core.Recipes;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.virtual.VirtualKeys;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The decoded form of an encoded pattern: its 3x3 grid (crafting patterns only), its inputs and its outputs.
 *
 * <p>{@link #decode} returns null for patterns that can't be decoded.
 */
public final class PatternDetails {

    /**
     * Equality and hash code use only this field, so a pattern's identity is its encoded form. The
     * grid, inputs and outputs derived from it don't take part.
     */
    private final EncodedPattern encoded;
    /**
     * 3x3 grid, null = empty cell (only crafting)
     */
    private final ItemKey[] grid;
    private final List<Amount> inputs;
    private final List<Amount> outputs;
    /**
     * Substitute keys per grid input, the input itself first. Only filled for crafting patterns that
     * allow substitutes; inputs without substitutes have no entry.
     */
    private Map<ItemKey, List<ItemKey>> alternatives = Map.of();
    /**
     * The pattern a concrete variant was derived from; null for decoded patterns.
     */
    @Nullable
    private PatternDetails origin;

    private PatternDetails(EncodedPattern encoded, ItemKey[] grid, List<Amount> inputs, List<Amount> outputs) {
        this.encoded = encoded;
        this.grid = grid;
        // The lists are copied so the caller can't change this pattern's inputs or outputs
        // afterwards.
        this.inputs = List.copyOf(inputs);
        this.outputs = List.copyOf(outputs);
    }

    /**
     * The keys that may fill a cell holding the given input; just the input itself if it has no substitutes.
     */
    public List<ItemKey> alternativesOf(ItemKey input) {
        List<ItemKey> alternatives = this.alternatives.get(input);
        // An input without substitutes has no map entry. It still gets a one-element list, so
        // callers can always iterate.
        return alternatives == null ? List.of(input) : alternatives;
    }

    public boolean hasAlternatives() {
        return !alternatives.isEmpty();
    }

    /**
     * The pattern this one was derived from by {@link #concrete}, or this pattern itself.
     */
    public PatternDetails origin() {
        return origin == null ? this : origin;
    }

    public EncodedPattern encoded() { return encoded; }

    /**
     * Whether this is a crafting pattern rather than a processing one.
     */
    public boolean isCrafting() { return !encoded.processing(); }

    public List<Amount> inputs() { return inputs; }

    public List<Amount> outputs() { return outputs; }

    /**
     * The key of the first output.
     */
    public ItemKey primaryOutput() { return outputs.get(0).key(); }

    /**
     * Total amount of the given key among the outputs.
     */
    public long outputAmount(ItemKey key) {
        long sum = 0L;
        for (Amount a : outputs) if (a.key().equals(key)) sum += a.amount();
        return sum;
    }

    /**
     * The 3x3 grid as single-item stacks, empty stacks for empty cells.
     */
    public List<ItemStack> gridStacks() {
        List<ItemStack> out = new ArrayList<>(9);
        for (ItemKey k : grid) out.add(k == null ? ItemStack.EMPTY : k.toStack(1));
        return out;
    }

    /**
     * The non-virtual inputs split into stacks of at most the max stack size.
     */
    public List<ItemStack> inputStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (Amount a : inputs) {
            if (VirtualKeys.isVirtual(a.key())) continue; // virtual inputs are not item stacks
            long left = a.amount();
            while (left > 0) {
                // The cast is safe because the value is capped at maxStackSize. For example, 150
                // of a key that stacks to 64 gives stacks of 64, 64 and 22.
                int n = (int) Math.min(left, a.key().maxStackSize());
                out.add(a.key().toStack(n));
                left -= n;
            }
        }
        return out;
    }

    /**
     * The virtual inputs of the pattern.
     */
    public List<Amount> portionInputs() {
        List<Amount> out = new ArrayList<>();
        for (Amount a : inputs) if (VirtualKeys.isVirtual(a.key())) out.add(a);
        return out;
    }

    /**
     * Whether the buffer holds all inputs, using substitutes where the pattern allows them.
     */
    public boolean hasInputs(KeyCounter buffer) {
        // With substitutes, the merged input amounts are not enough. Each grid cell has to be
        // matched against its own alternatives, so this delegates to concrete.
        if (hasAlternatives()) return concrete(buffer) != null;
        for (Amount a : inputs) if (buffer.get(a.key()) < a.amount()) return false;
        return true;
    }

    /**
     * Picks for each grid cell the first alternative still available in the buffer and returns the
     * resulting pattern, whose origin is this one; null if some cell can't be filled. Returns this
     * pattern if it has no substitutes.
     */
    @Nullable
    public PatternDetails concrete(KeyCounter buffer) {
        if (!hasAlternatives()) return this;
        // This works on a copy, so the caller's buffer is never changed. Each filled cell takes
        // one unit, so three cells holding the same input need three units.
        KeyCounter left = buffer.copy();
        ItemKey[] chosen = new ItemKey[9];
        KeyCounter in = new KeyCounter();
        for (int i = 0; i < 9; i++) {
            if (grid[i] == null) continue;
            ItemKey pick = null;
            // Alternatives are tried in list order: the input itself first, then substitutes in
            // ingredient order.
            for (ItemKey a : alternativesOf(grid[i])) if (left.get(a) > 0) {
                pick = a;
                break;
            }
            if (pick == null) return null;
            left.remove(pick, 1);
            chosen[i] = pick;
            in.add(pick, 1);
        }
        // Re-encode the chosen keys as a plain crafting pattern
        List<EncodedPattern.Entry> entries = new ArrayList<>();
        for (int i = 0; i < 9; i++)
            if (chosen[i] != null) entries.add(new EncodedPattern.Entry(i, chosen[i], 1));
        // The variant is encoded as a crafting pattern with substitutes off, so it has no
        // alternatives of its own. Outputs are taken from this pattern unchanged.
        PatternDetails d = new PatternDetails(new EncodedPattern(false, entries, encoded.outputs(),
                false, encoded.priority()), chosen, toList(in), outputs);
        d.origin = this;
        return d;
    }

    /**
     * The crafting recipe matching the given 3x3 grid, if any.
     */
    public static Optional<RecipeHolder<CraftingRecipe>> findRecipe(Level level, List<ItemStack> grid) {
        CraftingInput input = CraftingInput.of(3, 3, grid);
        return Recipes.find(level, RecipeType.CRAFTING, input);
    }

    /**
     * Decodes the pattern and, for crafting patterns that allow substitutes, collects for each grid input
     * the keys accepted by every recipe ingredient that accepts that input.
     */
    public static List<PatternDetails> decodeAll(@Nullable EncodedPattern pattern, Level level) {
        PatternDetails base = decode(pattern, level);
        if (base == null) return List.of();
        // The pattern is non-null here because decode returns null for a null pattern.
        if (!pattern.substitutes()) return List.of(base);
        Optional<RecipeHolder<CraftingRecipe>> recipe = findRecipe(level, base.gridStacks());
        if (recipe.isEmpty()) return List.of(base);
        Map<ItemKey, List<ItemKey>> alternatives = new LinkedHashMap<>();
        for (ItemKey k : base.grid) {
            // Each distinct key is handled once, even if it fills several cells.
            if (k == null || alternatives.containsKey(k)) continue;
            ItemStack probe = k.toStack(1);
            LinkedHashSet<ItemKey> common = null;
            for (Ingredient ing : Recipes.ingredients(recipe.get().value())) {
                // Substitutes are the intersection over every ingredient that accepts the input.
                // If it matches ingredients accepting {A, B, C} and {A, B}, only A and B remain,
                // so a substitute fits wherever the input could sit.
                if (ing.isEmpty() || !ing.test(probe)) continue;
                LinkedHashSet<ItemKey> s = new LinkedHashSet<>();
                for (ItemStack is : Recipes.stacks(ing))
                    if (!is.isEmpty()) s.add(ItemKey.of(is.copyWithCount(1)));
                if (common == null) common = s;
                else common.retainAll(s);
            }
            List<ItemKey> alts = new ArrayList<>();
            alts.add(k);
            if (common != null) for (ItemKey c : common) if (!c.equals(k)) alts.add(c);
            // An entry is stored only when at least one real substitute exists, so hasAlternatives
            // is true only if some cell can be substituted.
            if (alts.size() > 1) alternatives.put(k, List.copyOf(alts));
        }
        if (alternatives.isEmpty()) return List.of(base);
        // Alternatives are set after construction, which is why the field isn't final.
        base.alternatives = Map.copyOf(alternatives);
        return List.of(base);
    }

    /**
     * Decodes an encoded pattern; null if it is missing, has no outputs or can't be decoded.
     */
    @Nullable
    public static PatternDetails decode(@Nullable EncodedPattern pattern, Level level) {
        if (pattern == null || pattern.outputs().isEmpty()) return null;
        return pattern.processing() ? decodeProcessing(pattern) : decodeCrafting(pattern, level);
    }

    /**
     * Processing pattern: inputs and outputs with a positive count, taken as-is.
     */
    @Nullable
    private static PatternDetails decodeProcessing(EncodedPattern pattern) {
        KeyCounter in = new KeyCounter();
        for (EncodedPattern.Entry e : pattern.inputs())
            if (e.count() > 0) in.add(e.key(), e.count());
        if (in.isEmpty()) return null;
        List<Amount> outs = new ArrayList<>();
        for (EncodedPattern.Entry e : pattern.outputs())
            if (e.count() > 0) merge(outs, e.key(), e.count());
        if (outs.isEmpty()) return null;
        return new PatternDetails(pattern, new ItemKey[9], toList(in), outs);
    }

    /**
     * Crafting pattern: builds the 3x3 grid, looks up the recipe and checks that its result matches the
     * encoded primary output. Outputs are the result plus the recipe's remaining items.
     */
    @Nullable
    private static PatternDetails decodeCrafting(EncodedPattern pattern, Level level) {
        ItemKey[] grid = new ItemKey[9];
        for (EncodedPattern.Entry e : pattern.inputs()) {
            // One out-of-range slot rejects the whole pattern. A later entry for the same slot
            // overwrites the earlier one.
            if (e.slot() < 0 || e.slot() >= 9) return null;
            grid[e.slot()] = e.key();
        }
        List<ItemStack> stacks = new ArrayList<>(9);
        KeyCounter in = new KeyCounter();
        for (ItemKey k : grid) {
            stacks.add(k == null ? ItemStack.EMPTY : k.toStack(1));
            // Every filled cell counts one unit. Four cells of the same key give an input of 4.
            if (k != null) in.add(k, 1);
        }
        if (in.isEmpty()) return null;
        CraftingInput input = CraftingInput.of(3, 3, stacks);
        Optional<RecipeHolder<CraftingRecipe>> recipe = Recipes.find(level, RecipeType.CRAFTING, input);
        if (recipe.isEmpty()) return null;
        ItemStack result = recipe.get().value().assemble(input);
        ItemKey resultKey = ItemKey.of(result);
        // The recipe's actual result must match the encoded primary output, otherwise the pattern
        // is rejected.
        if (resultKey == null || !resultKey.equals(pattern.primaryOutput())) return null;
        List<Amount> outs = new ArrayList<>();
        // The result goes first, so outputs.get(0) is always the recipe result. A remainder with
        // the same key is added to it.
        merge(outs, resultKey, result.getCount());
        NonNullList<ItemStack> remainders = recipe.get().value().getRemainingItems(input);
        for (ItemStack r : remainders)
            if (!r.isEmpty()) merge(outs, ItemKey.of(r), r.getCount());
        return new PatternDetails(pattern, grid, toList(in), outs);
    }

    /**
     * Keeps first-seen order and sums amounts for a key that is already present.
     */
    private static void merge(List<Amount> list, ItemKey key, long amount) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).key().equals(key)) {
                list.set(i, new Amount(key, list.get(i).amount() + amount));
                return;
            }
        }
        list.add(new Amount(key, amount));
    }

    private static List<Amount> toList(KeyCounter counter) {
        List<Amount> list = new ArrayList<>();
        for (Object2LongMap.Entry<ItemKey> e : counter.entries())
            list.add(new Amount(e.getKey(), e.getLongValue()));
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatternDetails p && p.encoded.equals(encoded);
    }

    @Override
    public int hashCode() {
        return encoded.hashCode();
    }

    /**
     * A key and its amount (inputs or outputs).
     */
    public record Amount(ItemKey key, long amount) {
    }
}
