/*
 * Maps a Mekanism machine block to the recipe type it runs, then turns each recipe of that type
 * into encoded patterns. Items are entered directly by slot, while fluids and chemicals are
 * wrapped as virtual keys and scaled by portion and scale. Each supported recipe class has its own
 * branch. The single-item-input shapes (item-to-item, sawmill, cooking) set inputs and output,
 * then fall through to a shared loop at the end of patterns. Chemicals consumed per tick are left
 * out of patterns and reported by chemicalsToKeep instead. Other chemical inputs are replaced by
 * items found through conversionItems.
 */
package dev.nexus.integration.mekanism;

import dev.nexus.core.Recipes;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalStackTemplate;
import mekanism.api.recipes.ChemicalChemicalToChemicalRecipe;
import mekanism.api.recipes.CombinerRecipe;
import mekanism.api.recipes.ElectrolysisRecipe;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipeTypes;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a Mekanism machine block to the recipe type it runs and decodes
 * those recipes from the recipe registry into encoded patterns.
 */
public final class MekanismMachines {

    private MekanismMachines() {
    }

    /** The recipe type a Mekanism machine runs, by its block's registry path. */
    @Nullable
    static Identifier recipeTypeFor(Identifier blockId) {
        // Any block outside the mekanism namespace is unsupported, so patterns and chemicalsToKeep
        // both return empty lists for it.
        if (!"mekanism".equals(blockId.getNamespace())) {
            return null;
        }
        String path = blockId.getPath();
        // Each check matches either the single machine's exact path or any path ending in the
        // factory suffix, so differently prefixed factories share one recipe type; the first
        // matching branch wins.
        if (path.equals("enrichment_chamber") || path.endsWith("enriching_factory")) {
            return Identifier.fromNamespaceAndPath("mekanism", "enriching");
        }
        if (path.equals("crusher") || path.endsWith("crushing_factory")) {
            return Identifier.fromNamespaceAndPath("mekanism", "crushing");
        }
        if (path.equals("energized_smelter") || path.endsWith("smelting_factory")) {
            // The smelter maps to the vanilla minecraft:smelting type, which is why patterns needs
            // the AbstractCookingRecipe branch.
            return Identifier.withDefaultNamespace("smelting");
        }
        if (path.equals("precision_sawmill") || path.endsWith("sawing_factory")) {
            return Identifier.fromNamespaceAndPath("mekanism", "sawing");
        }
        if (path.equals("metallurgic_infuser") || path.endsWith("infusing_factory")) {
            return MekanismRecipeTypes.NAME_METALLURGIC_INFUSING;
        }
        if (path.equals("combiner") || path.endsWith("combining_factory")) {
            return MekanismRecipeTypes.NAME_COMBINING;
        }
        if (path.equals("osmium_compressor") || path.endsWith("compressing_factory")) {
            return MekanismRecipeTypes.NAME_COMPRESSING;
        }
        if (path.equals("purification_chamber") || path.endsWith("purifying_factory")) {
            return MekanismRecipeTypes.NAME_PURIFYING;
        }
        if (path.equals("chemical_injection_chamber") || path.endsWith("injecting_factory")) {
            return MekanismRecipeTypes.NAME_INJECTING;
        }
        // The separator, chemical infuser and oxidizer are matched only by exact path, with no
        // factory suffix.
        if (path.equals("electrolytic_separator")) {
            return MekanismRecipeTypes.NAME_SEPARATING;
        }
        if (path.equals("chemical_infuser")) {
            return MekanismRecipeTypes.NAME_CHEMICAL_INFUSING;
        }
        if (path.equals("chemical_oxidizer")) {
            return MekanismRecipeTypes.NAME_OXIDIZING;
        }
        return null;
    }

    /**
     * Support depends only on recipeTypeFor finding a mapping, not on that recipe type being
     * registered; patterns still returns empty if the registry lookup fails.
     */
    public static boolean isSupportedMachine(Block block) {
        return recipeTypeFor(BuiltInRegistries.BLOCK.getKey(block)) != null;
    }

    public static List<EncodedPattern> patterns(Level level, Block block) {
        Identifier typeId = recipeTypeFor(BuiltInRegistries.BLOCK.getKey(block));
        if (typeId == null) {
            return List.of();
        }
        // A mapped identifier can be absent from the registry, for example the smelting type or a
        // Mekanism type that is not present, so null is checked before use.
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getValue(typeId);
        if (type == null) {
            return List.of();
        }
        List<EncodedPattern> out = new ArrayList<>();
        // The cast only satisfies the parameter type of Recipes.byType; every branch below tests
        // the recipe's real class with instanceof, and unmatched classes are skipped.
        for (var holder : Recipes.byType(level, (RecipeType<Recipe<SingleRecipeInput>>) type)) {
            Recipe<?> recipe = holder.value();
            List<ItemStack> inputs;
            ItemStack output;
            if (recipe instanceof ItemStackToItemStackRecipe stackRecipe) {
                inputs = stackRecipe.getInput().getRepresentations(SlotDisplayContext.fromLevel(level));
                // Only the first output definition is used, and an empty definition list yields
                // EMPTY, which the shared check after the branches then skips.
                output = stackRecipe.getOutputDefinition().isEmpty() ? ItemStack.EMPTY : stackRecipe.getOutputDefinition().get(0).create();
            } else if (recipe instanceof SawmillRecipe sawmill) {
                inputs = sawmill.getInput().getRepresentations(SlotDisplayContext.fromLevel(level));
                // Only the main output is encoded; any secondary sawmill output is not part of the
                // pattern.
                output = sawmill.getMainOutputDefinition().isEmpty() ? ItemStack.EMPTY : sawmill.getMainOutputDefinition().get(0).create();
            } else if (recipe instanceof CombinerRecipe combiner) {
                if (combiner.getOutputDefinition().isEmpty()) {
                    continue;
                }
                // A combiner pattern puts the main input in slot 0 and the first representation of
                // the extra input in slot 1, with one pattern per main-input representation.
                ItemStack result = combiner.getOutputDefinition().get(0).create();
                List<ItemStack> extras = combiner.getExtraInput().getRepresentations(SlotDisplayContext.fromLevel(level));
                if (extras.isEmpty() || result.isEmpty()) {
                    continue;
                }
                ItemStack extra = extras.get(0);
                for (ItemStack in : combiner.getMainInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                    if (in.isEmpty()) {
                        continue;
                    }
                    // Math.max(1, ...) keeps each input count at least 1 even if a representation
                    // reports zero.
                    out.add(new EncodedPattern(true,
                            List.of(new EncodedPattern.Entry(0, ItemKey.of(in), Math.max(1, in.getCount())),
                                    new EncodedPattern.Entry(1, ItemKey.of(extra), Math.max(1, extra.getCount()))),
                            List.of(new EncodedPattern.Entry(0, ItemKey.of(result), result.getCount()))));
                }
                continue;
            } else if (recipe instanceof ItemStackChemicalToItemStackRecipe chemicalRecipe) {
                // An item and a chemical make one item. A per-tick chemical is kept stocked
                // (see chemicalsToKeep), so the pattern lists only the item; otherwise an item
                // that converts into the chemical goes into slot 1.
                if (chemicalRecipe.getOutputDefinition().isEmpty()) {
                    continue;
                }
                ItemStack result = chemicalRecipe.getOutputDefinition().get(0).create();
                if (result.isEmpty()) {
                    continue;
                }
                // With per-tick usage, the chemical is supplied by keeping it stocked (see
                // chemicalsToKeep), so each item representation gives a one-slot pattern.
                if (chemicalRecipe.perTickUsage()) {
                    for (ItemStack in : chemicalRecipe.getItemInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                        if (in.isEmpty()) {
                            continue;
                        }
                        out.add(new EncodedPattern(true,
                                List.of(new EncodedPattern.Entry(0, ItemKey.of(in), Math.max(1, in.getCount()))),
                                List.of(new EncodedPattern.Entry(0, ItemKey.of(result), result.getCount()))));
                    }
                    continue;
                }
                // If no conversion item qualifies, this recipe produces no patterns. Otherwise
                // every conversion option (at most four) is paired with every item representation,
                // so two options and three items give six patterns.
                List<ItemStack> conversionInputs = conversionItems(level, chemicalRecipe.getChemicalInput());
                for (ItemStack conversion : conversionInputs) {
                    for (ItemStack in : chemicalRecipe.getItemInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                        if (in.isEmpty()) {
                            continue;
                        }
                        out.add(new EncodedPattern(true,
                                List.of(new EncodedPattern.Entry(0, ItemKey.of(in), Math.max(1, in.getCount())),
                                        new EncodedPattern.Entry(1, ItemKey.of(conversion), conversion.getCount())),
                                List.of(new EncodedPattern.Entry(0, ItemKey.of(result), result.getCount()))));
                    }
                }
                continue;
            } else if (recipe instanceof ElectrolysisRecipe electrolysis) {
                if (electrolysis.getOutputDefinition().isEmpty()
                        || electrolysis.getInput().getRepresentations(SlotDisplayContext.fromLevel(level)).isEmpty()) {
                    continue;
                }
                // Only the first fluid representation and the first output pair are encoded. The
                // left and right chemicals become output slots 0 and 1.
                FluidStack fluid = electrolysis.getInput().getRepresentations(SlotDisplayContext.fromLevel(level)).get(0);
                ElectrolysisRecipe.ElectrolysisRecipeOutput outs = electrolysis.getOutputDefinition().get(0);
                FluidKey fk = FluidKey.of(fluid);
                ChemicalKey left = MekanismChemicals.key(outs.left());
                ChemicalKey right = MekanismChemicals.key(outs.right());
                if (fk != null && left != null && right != null) {
                    // The run count is chosen from the fluid amount, and all three amounts are
                    // multiplied by it. An input of 250 gives scale 4, so 1000 goes in, and each
                    // output amount is multiplied by 4.
                    long scale = scale(fluid.getAmount());
                    out.add(new EncodedPattern(true,
                            List.of(portion(0, VirtualKeys.fluid(fk), fluid.getAmount() * scale)),
                            List.of(portion(0, VirtualKeys.chemical(left), outs.left().amount() * scale),
                                    portion(1, VirtualKeys.chemical(right), outs.right().amount() * scale))));
                }
                continue;
            } else if (recipe instanceof ChemicalChemicalToChemicalRecipe pairRecipe) {
                if (pairRecipe.getOutputDefinition().isEmpty()
                        || pairRecipe.getLeftInput().getRepresentations(SlotDisplayContext.fromLevel(level)).isEmpty()
                        || pairRecipe.getRightInput().getRepresentations(SlotDisplayContext.fromLevel(level)).isEmpty()) {
                    continue;
                }
                // The first representation of each side is used; a side whose representations are
                // empty was already skipped by the check above.
                ChemicalStack leftStack = pairRecipe.getLeftInput().getRepresentations(SlotDisplayContext.fromLevel(level)).get(0);
                ChemicalStack rightStack = pairRecipe.getRightInput().getRepresentations(SlotDisplayContext.fromLevel(level)).get(0);
                ChemicalStackTemplate result = pairRecipe.getOutputDefinition().get(0);
                ChemicalKey ka = MekanismChemicals.key(leftStack);
                ChemicalKey kb = MekanismChemicals.key(rightStack);
                ChemicalKey kr = MekanismChemicals.key(result);
                if (ka != null && kb != null && kr != null) {
                    // Here the scale comes from the result amount, not the inputs. A result of 300
                    // gives scale 3, so both inputs and the output are tripled.
                    long scale = scale(result.amount());
                    out.add(new EncodedPattern(true,
                            List.of(portion(0, VirtualKeys.chemical(ka), leftStack.amount() * scale),
                                    portion(1, VirtualKeys.chemical(kb), rightStack.amount() * scale)),
                            List.of(portion(0, VirtualKeys.chemical(kr), result.amount() * scale))));
                }
                continue;
            } else if (recipe instanceof ItemStackToChemicalRecipe itemToChemical) {
                if (itemToChemical.getOutputDefinition().isEmpty()) {
                    continue;
                }
                // Item-to-chemical patterns are not scaled. Each item representation yields the
                // result amount once, clamped by portion to at least 1.
                ChemicalStackTemplate result = itemToChemical.getOutputDefinition().get(0);
                ChemicalKey kr = MekanismChemicals.key(result);
                if (kr == null) {
                    continue;
                }
                for (ItemStack in : itemToChemical.getInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                    if (in.isEmpty()) {
                        continue;
                    }
                    out.add(new EncodedPattern(true,
                            List.of(new EncodedPattern.Entry(0, ItemKey.of(in), Math.max(1, in.getCount()))),
                            List.of(portion(0, VirtualKeys.chemical(kr), result.amount()))));
                }
                continue;
            } else if (recipe instanceof AbstractCookingRecipe cooking) {
                // An Energized Smelter runs the vanilla smelting recipes.
                inputs = Recipes.stacks(cooking.input());
                // The output is assembled from the first input only, and that same output is then
                // paired with every input stack by the shared loop below.
                output = inputs.isEmpty() ? ItemStack.EMPTY : cooking.assemble(new SingleRecipeInput(inputs.get(0)));
            } else {
                continue;
            }
            // The shared tail for the item, sawmill and cooking branches emits one pattern per
            // non-empty input, each mapping that stack in slot 0 to the common output.
            if (output.isEmpty()) {
                continue;
            }
            for (ItemStack in : inputs) {
                if (in.isEmpty()) {
                    continue;
                }
                out.add(new EncodedPattern(true,
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(in), Math.max(1, in.getCount()))),
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(output), output.getCount()))));
            }
        }
        return out;
    }

    /** The per-tick chemicals the machine's recipes take, to keep stocked. */
    public static List<ChemicalKey> chemicalsToKeep(Level level, Block block) {
        Identifier typeId = recipeTypeFor(BuiltInRegistries.BLOCK.getKey(block));
        // Unlike patterns, both the unmapped and the unregistered cases fall into one null check
        // here.
        RecipeType<?> type = typeId == null ? null : BuiltInRegistries.RECIPE_TYPE.getValue(typeId);
        if (type == null) {
            return List.of();
        }
        List<ChemicalKey> out = new ArrayList<>();
        for (var holder : Recipes.byType(level, (RecipeType<Recipe<SingleRecipeInput>>) type)) {
            // Only recipes that consume their chemical per tick count; other chemical-input
            // recipes are covered by conversion items in patterns.
            if (holder.value() instanceof ItemStackChemicalToItemStackRecipe r && r.perTickUsage()) {
                for (ChemicalStack needed : r.getChemicalInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                    ChemicalKey key = MekanismChemicals.key(needed);
                    // Keys that MekanismChemicals cannot resolve are skipped, and the contains
                    // check keeps each key once while preserving first-seen order.
                    if (key != null && !out.contains(key)) {
                        out.add(key);
                    }
                }
            }
        }
        return out;
    }

    /** The items Mekanism's chemical conversion recipes turn into {@code key}, one of each. */
    public static List<ItemStack> itemsMaking(Level level, ChemicalKey key) {
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getValue(MekanismRecipeTypes.NAME_CHEMICAL_CONVERSION);
        if (type == null) {
            return List.of();
        }
        List<ItemStack> out = new ArrayList<>();
        for (var holder : Recipes.byType(level, (RecipeType<Recipe<SingleRecipeInput>>) type)) {
            // Only ItemStackToChemicalRecipe conversion recipes are read. Outputs with a
            // non-positive amount or a different key are ignored.
            if (holder.value() instanceof ItemStackToChemicalRecipe conv) {
                for (ChemicalStackTemplate made : conv.getOutputDefinition()) {
                    if (made.amount() > 0 && key.equals(MekanismChemicals.key(made))) {
                        for (ItemStack item : conv.getInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                            if (!item.isEmpty()) {
                                // Each matching input representation is added as a single item,
                                // whatever count the representation carries.
                                out.add(item.copyWithCount(1));
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /** How many recipe runs bring {@code amount} up to about 1000 units. */
    private static long scale(long amount) {
        // Integer division rounds down and a minimum of 1 applies. So 300 gives 3 (900 total),
        // 2000 gives 1, and 0 or a negative amount gives 1.
        return amount <= 0 ? 1 : Math.max(1, 1000 / amount);
    }

    private static EncodedPattern.Entry portion(int slot, dev.nexus.core.storage.ItemKey key, long amount) {
        // The long amount is clamped into int range with a floor of 1. An amount of 0 becomes 1,
        // and anything above Integer.MAX_VALUE becomes Integer.MAX_VALUE.
        return new EncodedPattern.Entry(slot, key, (int) Math.max(1, Math.min(Integer.MAX_VALUE, amount)));
    }

    /** Items Mekanism can turn into the needed chemical, least waste first. */
    private static List<ItemStack> conversionItems(Level level, ChemicalStackIngredient needed) {
        long amount = needed.amount();
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getValue(MekanismRecipeTypes.NAME_CHEMICAL_CONVERSION);
        // A non-positive required amount would make the count and waste arithmetic meaningless, so
        // no items are offered.
        if (type == null || amount <= 0) {
            return List.of();
        }
        record Option(ItemStack stack, long waste) {
        }
        List<Option> options = new ArrayList<>();
        for (var holder : Recipes.byType(level, (RecipeType<Recipe<SingleRecipeInput>>) type)) {
            if (!(holder.value() instanceof ItemStackToChemicalRecipe conv)) {
                continue;
            }
            for (ChemicalStackTemplate made : conv.getOutputDefinition()) {
                // Matching is done by chemical type through testType; the amount needed comes from
                // the ingredient itself, not from each output.
                if (made.amount() <= 0 || !needed.testType(made)) {
                    continue;
                }
                // Ceiling division gives the items needed to cover the amount. Needing 100 from
                // outputs of 30 gives (100 + 29) / 30 = 4 items, with waste 4 * 30 - 100 = 20.
                long count = (amount + made.amount() - 1) / made.amount();
                // Options needing more than 64 items are dropped entirely rather than capped.
                if (count > 64) {
                    continue;
                }
                for (ItemStack item : conv.getInput().getRepresentations(SlotDisplayContext.fromLevel(level))) {
                    if (!item.isEmpty()) {
                        options.add(new Option(item.copyWithCount((int) count), count * made.amount() - amount));
                    }
                }
            }
        }
        // Options are sorted by ascending waste. Ties keep their recipe order because List.sort is
        // stable.
        options.sort(Comparator.comparingLong(Option::waste));
        List<ItemStack> out = new ArrayList<>();
        for (Option opt : options) {
            // At most four options are returned, which bounds how many patterns patterns creates
            // for each item representation.
            if (out.size() >= 4) {
                break;
            }
            out.add(opt.stack());
        }
        return out;
    }
}
