// Stand-in for Minecraft's ShapedRecipe: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** Ingredients in a fixed width x height layout (empty cells allowed), also matched mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    /**
     * An unknown category makes valueOf throw here, where the game's enum codec returns a decoding
     * error; the game also rejects unused key symbols and patterns of more than three rows or
     * columns, which this stub accepts.
     */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.bookInfo.group()),
            Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> r.bookInfo.category().name().toLowerCase(Locale.ROOT)),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result),
            Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(r -> r.commonInfo.showNotification())
    ).apply(i, (group, category, key, pattern, result, notify) -> new ShapedRecipe(new Recipe.CommonInfo(notify),
            new CraftingBookInfo(CraftingBookCategory.valueOf(category.toUpperCase(Locale.ROOT)), group), key, pattern, result)));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ShapedRecipe decode(RegistryFriendlyByteBuf buf) {
            String group = ByteBufCodecs.STRING_UTF8.decode(buf);
            CraftingBookCategory category = CraftingBookCategory.values()[ByteBufCodecs.VAR_INT.decode(buf)];
            List<String> pattern = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<String> symbols = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            Map<String, Ingredient> key = new LinkedHashMap<>();
            for (String symbol : symbols) key.put(symbol, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
            ItemStackTemplate result = ItemStackTemplate.STREAM_CODEC.decode(buf);
            boolean notify = ByteBufCodecs.BOOL.decode(buf);
            return new ShapedRecipe(new Recipe.CommonInfo(notify), new CraftingBookInfo(category, group), key, pattern, result);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ShapedRecipe recipe) {
            ByteBufCodecs.STRING_UTF8.encode(buf, recipe.bookInfo.group());
            ByteBufCodecs.VAR_INT.encode(buf, recipe.bookInfo.category().ordinal());
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, recipe.pattern);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, List.copyOf(recipe.key.keySet()));
            for (Ingredient ingredient : recipe.key.values()) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
            ItemStackTemplate.STREAM_CODEC.encode(buf, recipe.result);
            ByteBufCodecs.BOOL.encode(buf, recipe.commonInfo.showNotification());
        }
    };

    private final CommonInfo commonInfo;
    private final CraftingBookInfo bookInfo;
    private final Map<String, Ingredient> key;
    private final List<String> pattern;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStackTemplate result;

    public ShapedRecipe(CommonInfo commonInfo, CraftingBookInfo bookInfo, Map<String, Ingredient> key, List<String> pattern,
                        ItemStackTemplate result) {
        this.commonInfo = commonInfo;
        this.bookInfo = bookInfo;
        this.key = Map.copyOf(key);
        this.pattern = List.copyOf(pattern);
        this.result = result;
        // Width is taken from the first row alone, so a shorter later row shifts all later cells;
        // the game rejects rows of unequal width and first trims blank outer rows and columns,
        // which this stub does not.
        this.width = pattern.isEmpty() ? 0 : pattern.get(0).length();
        this.height = pattern.size();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : pattern) {
            for (char c : row.toCharArray()) {
                Ingredient ingredient = c == ' ' ? null : key.get(String.valueOf(c));
                // The game's pattern codec reports an undefined symbol as a decoding error rather
                // than throwing.
                if (c != ' ' && ingredient == null) throw new IllegalArgumentException("Pattern symbol '" + c + "' has no key");
                cells.add(Optional.ofNullable(ingredient));
            }
        }
        this.ingredients = List.copyOf(cells);
    }

    /** Host content: a shape from rows of keys (' ' for empty) and the ingredient for each key. */
    static ShapedRecipe of(ItemStackTemplate result, Map<Character, Ingredient> key, String... rows) {
        Map<String, Ingredient> keys = new LinkedHashMap<>();
        key.forEach((c, ingredient) -> keys.put(String.valueOf(c), ingredient));
        return new ShapedRecipe(new CommonInfo(true), new CraftingBookInfo(CraftingBookCategory.MISC, ""), keys, List.of(rows), result);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> want = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack have = input.getItem(x, y);
                if (want.isPresent() ? !want.get().test(have) : !have.isEmpty()) return false;
            }
        }
        return true;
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
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }

    @Override
    public List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() {
        return List.of(new net.minecraft.world.item.crafting.display.RecipeDisplay(result));
    }
}
