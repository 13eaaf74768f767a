// Stand-in for Minecraft's ShapelessRecipe: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;


import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** Every ingredient once, anywhere in the grid, nothing else. */
public class ShapelessRecipe implements CraftingRecipe {
    /**
     * Any number of ingredients is accepted here, none included; the game's codec requires one to
     * nine.
     */
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.bookInfo.group()),
            Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> r.bookInfo.category().name().toLowerCase(Locale.ROOT)),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result),
            Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients)
    ).apply(i, (group, category, result, ingredients) -> new ShapelessRecipe(new Recipe.CommonInfo(true),
            new CraftingBookInfo(CraftingBookCategory.valueOf(category.toUpperCase(Locale.ROOT)), group), result, ingredients)));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, r -> r.bookInfo.group(),
            ByteBufCodecs.VAR_INT, r -> r.bookInfo.category().ordinal(),
            ItemStackTemplate.STREAM_CODEC, r -> r.result,
            Ingredient.CONTENTS_STREAM_CODEC.apply(ByteBufCodecs.list()), r -> r.ingredients,
            (group, category, result, ingredients) -> new ShapelessRecipe(new Recipe.CommonInfo(true),
                    new CraftingBookInfo(CraftingBookCategory.values()[category], group), result, ingredients));

    private final CommonInfo commonInfo;
    private final CraftingBookInfo bookInfo;
    private final ItemStackTemplate result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(CommonInfo commonInfo, CraftingBookInfo bookInfo, ItemStackTemplate result, List<Ingredient> ingredients) {
        this.commonInfo = commonInfo;
        this.bookInfo = bookInfo;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<Ingredient> left = new ArrayList<>(ingredients);
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            boolean found = false;
            // Each stack takes the first remaining ingredient that accepts it, without
            // backtracking: ingredients [A or B, A] with stacks A then B fail here, as A takes the
            // first, though the game's matching finds A for A and B for A or B.
            for (int j = 0; j < left.size(); j++) {
                if (left.get(j).test(stack)) {
                    left.remove(j);
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return left.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public boolean showNotification() {
        return commonInfo.showNotification();
    }

    @Override
    public String group() {
        return bookInfo.group();
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    @Override
    public List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() {
        return List.of(new net.minecraft.world.item.crafting.display.RecipeDisplay(result));
    }
}
