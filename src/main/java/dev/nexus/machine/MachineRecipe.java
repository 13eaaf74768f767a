package dev.nexus.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A recipe shared by every machine kind — refining, pressing and infusing only differ in their
 * {@link MachineKind#recipeType()}.
 *
 * Inputs are a list of (ingredient, count) pairs matched against the machine's input slots in any
 * order; each slot can satisfy at most one input.
 */
public final class MachineRecipe implements Recipe<RecipeInput> {
    private final MachineKind kind;
    private final List<Input> inputs;
    private final ItemStackTemplate result;
    private final int time;

    public MachineRecipe(MachineKind kind, List<Input> inputs, ItemStackTemplate result, int time) {
        this.kind = kind;
        this.inputs = List.copyOf(inputs);
        this.result = result;
        this.time = time;
    }

    public MachineKind kind() { return kind; }
    public List<Input> inputs() { return inputs; }
    public ItemStack result() { return result.create(); }
    public ItemStackTemplate resultTemplate() { return result; }
    public int time() { return time; }

    /** Can this machine craft these slot contents right now? */
    public boolean matches(List<ItemStack> slots) {
        return assignment(slots) != null;
    }

    /** For each slot, the index of the input it serves or -1; null when the slots can't serve every input. */
    @Nullable
    public int[] assignment(List<ItemStack> slots) {
        // A recipe with more inputs than there are slots can never match.
        if (inputs.size() > slots.size()) return null;
        int[] owner = new int[slots.size()];
        Arrays.fill(owner, -1);
        // Each input claims a slot that passes its test. When ingredients overlap, earlier inputs
        // are moved to other slots as needed so that any valid assignment is found.
        for (int k = 0; k < inputs.size(); k++) {
            if (!assign(k, slots, owner, new boolean[slots.size()])) return null;
        }
        return owner;
    }

    private boolean assign(int input, List<ItemStack> slots, int[] owner, boolean[] seen) {
        for (int i = 0; i < slots.size(); i++) {
            if (seen[i] || !inputs.get(input).test(slots.get(i))) continue;
            seen[i] = true;
            if (owner[i] < 0 || assign(owner[i], slots, owner, seen)) {
                owner[i] = input;
                return true;
            }
        }
        return false;
    }

    /** Does this stack belong to any of my inputs (used by hopper auto-insert)? */
    public boolean accepts(ItemStack stack) {
        // The count is ignored here, so automation can build a stack up one item at a time until
        // it reaches the recipe's count.
        for (Input in : inputs) if (in.ingredient().test(stack)) return true;
        return false;
    }

    // ── the Recipe contract ──────────────────────────────────────────────────────────────────

    @Override public boolean matches(RecipeInput input, Level level) {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) list.add(input.getItem(i));
        return matches(list);
    }

    /**
     * The result does not depend on the input contents. It is always a fresh stack from the
     * template.
     */
    @Override public ItemStack assemble(RecipeInput input) { return result.create(); }

    @Override public boolean isSpecial() { return true; }

    @Override public boolean showNotification() { return false; }

    @Override public String group() { return ""; }

    @Override public PlacementInfo placementInfo() { return PlacementInfo.NOT_PLACEABLE; }

    @Override public RecipeBookCategory recipeBookCategory() { return RecipeBookCategories.CRAFTING_MISC; }

    @Override public RecipeSerializer<MachineRecipe> getSerializer() { return kind.serializer(); }

    @Override public RecipeType<MachineRecipe> getType() { return kind.recipeType(); }

    /** An ingredient and how many items the recipe draws from it. */
    public record Input(Ingredient ingredient, int count) {
        public static final Codec<Input> CODEC = RecordCodecBuilder.create(i -> i.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(Input::ingredient),
                Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(Input::count)
        ).apply(i, Input::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Input> STREAM_CODEC =
                StreamCodec.composite(Ingredient.CONTENTS_STREAM_CODEC, Input::ingredient,
                        ByteBufCodecs.VAR_INT, Input::count, Input::new);

        /**
         * A slot must hold at least count matching items. Holding more is allowed, and finish
         * extracts only count.
         */
        public boolean test(ItemStack stack) { return ingredient.test(stack) && stack.getCount() >= count; }
    }

    /** The JSON and packet shapes for one {@link MachineKind}. Time defaults from the kind. */
    public static RecipeSerializer<MachineRecipe> serializer(MachineKind kind) {
        MapCodec<MachineRecipe> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                Input.CODEC.listOf(1, kind.inputSlots()).fieldOf("inputs").forGetter(MachineRecipe::inputs),
                ItemStackTemplate.CODEC.fieldOf("result").forGetter(MachineRecipe::resultTemplate),
                Codec.intRange(1, 72000).optionalFieldOf("time", kind.defaultTime()).forGetter(MachineRecipe::time)
        ).apply(i, (inputs, result, time) -> new MachineRecipe(kind, inputs, result, time)));

        // The kind is not written to the packet. Each serializer captures its own kind and
        // rebuilds recipes with it.
        StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> streamCodec = StreamCodec.composite(
                Input.STREAM_CODEC.apply(ByteBufCodecs.list()), MachineRecipe::inputs,
                ItemStackTemplate.STREAM_CODEC, MachineRecipe::resultTemplate,
                ByteBufCodecs.VAR_INT, MachineRecipe::time,
                (inputs, result, time) -> new MachineRecipe(kind, inputs, result, time));

        return new RecipeSerializer<>(codec, streamCodec);
    }
}
