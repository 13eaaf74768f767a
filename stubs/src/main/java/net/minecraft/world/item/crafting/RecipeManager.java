// Stand-in for Minecraft's RecipeManager: only what nexus_systems calls, plus the host's loading.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * The server's recipes: the vanilla ones the mod's jobs use (host content, below) and every
 * data/&lt;namespace&gt;/recipe/*.json on the classpath (minecraft's and the present mods'), read through the serializer its
 * "type" names.
 */
public class RecipeManager implements RecipeAccess {
    static {
        // Registers the vanilla serializers before any recipe file is read.
        RecipeSerializer.SHAPED_RECIPE.codec();
    }

    private RecipeMap recipes;

    public RecipeManager(RecipeMap recipes) {
        this.recipes = recipes;
    }

    /** Host content plus the data recipes found on the class path. */
    public static RecipeManager load() {
        List<RecipeHolder<?>> all = new ArrayList<>(vanilla());
        all.addAll(readData(RecipeManager.class.getClassLoader()));
        return new RecipeManager(RecipeMap.create(all));
    }

    public RecipeMap recipeMap() {
        return recipes;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes.getRecipesFor(type, input, level).findFirst();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.byKey(key));
    }

    // ---- data files ----

    static List<RecipeHolder<?>> readData(ClassLoader loader) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        readRoot(fs.getPath("/data"), out);
                    }
                } else {
                    readRoot(Path.of(uri), out);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read recipes", e);
        }
        return out;
    }

    private static void readRoot(Path data, List<RecipeHolder<?>> out) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dir = ns.resolve("recipe");
                // The stand-ins' data of another mod (data/mekanism/...) is read only while that mod is present.
                String name = ns.getFileName().toString().replace("/", "");
                // Minecraft reads every namespace of the enabled data packs; this stub drops a
                // namespace that is neither minecraft nor a loaded mod's id.
                if (!Files.isDirectory(dir) || !name.equals("minecraft") && !ModList.get().isLoaded(name)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.fromNamespaceAndPath(name, rel.substring(0, rel.length() - ".json".length()));
                        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                            out.add(read(id, JsonParser.parseReader(reader)));
                        }
                    }
                }
            }
        }
    }

    /** One recipe file, decoded by the serializer registered under its "type". */
    public static RecipeHolder<?> read(Identifier id, JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        Identifier type = Identifier.parse(object.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(type);
        // An unknown type or a bad file throws here and stops the whole load; Minecraft logs such
        // a recipe and skips it.
        if (serializer == null) throw new IllegalStateException("Unknown recipe type " + type + " in " + id);
        Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, object)
                .getOrThrow(msg -> new IllegalStateException("Bad recipe " + id + ": " + msg));
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe);
    }

    // ---- host content: the vanilla recipes the mod's jobs use ----

    private static List<RecipeHolder<?>> vanilla() {
        List<RecipeHolder<?>> out = new ArrayList<>();
        // Minecraft's plank recipes take the matching log tags, and its stick, chest and crafting
        // table recipes take the planks tag; this stub lists single logs and four plank kinds.
        Ingredient planks = Ingredient.of(Items.OAK_PLANKS, Items.BIRCH_PLANKS, Items.SPRUCE_PLANKS, Items.JUNGLE_PLANKS);
        shapeless(out, "oak_planks", Items.OAK_PLANKS, 4, Items.OAK_LOG);
        shapeless(out, "birch_planks", Items.BIRCH_PLANKS, 4, Items.BIRCH_LOG);
        shaped(out, "stick", Items.STICK, 4, Map.of('#', planks), "#", "#");
        shaped(out, "chest", Items.CHEST, 1, Map.of('#', planks), "###", "# #", "###");
        shaped(out, "crafting_table", Items.CRAFTING_TABLE, 1, Map.of('#', planks), "##", "##");
        shaped(out, "torch", Items.TORCH, 4, Map.of('#', Ingredient.of(Items.STICK), 'X', Ingredient.of(Items.COAL, Items.CHARCOAL)), "X", "#");
        shaped(out, "iron_block", Items.IRON_BLOCK, 1, Map.of('#', Ingredient.of(Items.IRON_INGOT)), "###", "###", "###");
        shapeless(out, "iron_ingot_from_iron_block", Items.IRON_INGOT, 9, Items.IRON_BLOCK);
        shaped(out, "iron_ingot_from_nuggets", Items.IRON_INGOT, 1, Map.of('#', Ingredient.of(Items.IRON_NUGGET)), "###", "###", "###");
        shapeless(out, "iron_nugget", Items.IRON_NUGGET, 9, Items.IRON_INGOT);
        shaped(out, "diamond_block", Items.DIAMOND_BLOCK, 1, Map.of('#', Ingredient.of(Items.DIAMOND)), "###", "###", "###");
        shapeless(out, "diamond", Items.DIAMOND, 9, Items.DIAMOND_BLOCK);
        shaped(out, "coal_block", Items.COAL_BLOCK, 1, Map.of('#', Ingredient.of(Items.COAL)), "###", "###", "###");
        shapeless(out, "coal", Items.COAL, 9, Items.COAL_BLOCK);
        shaped(out, "stone_bricks", Items.STONE_BRICKS, 4, Map.of('#', Ingredient.of(Items.STONE)), "##", "##");
        shaped(out, "oak_slab", Items.OAK_SLAB, 6, Map.of('#', Ingredient.of(Items.OAK_PLANKS)), "###");
        shaped(out, "bucket", Items.BUCKET, 1, Map.of('#', Ingredient.of(Items.IRON_INGOT)), "# #", " # ");
        shapeless(out, "bone_meal", Items.BONE_MEAL, 3, Items.BONE);
        smelt(out, "stone", Items.STONE, Items.COBBLESTONE);
        smelt(out, "glass", Items.GLASS, Items.SAND);
        smelt(out, "glass_from_red_sand", Items.GLASS, Items.RED_SAND);
        smelt(out, "iron_ingot", Items.IRON_INGOT, Items.RAW_IRON);
        smelt(out, "iron_ingot_from_iron_ore", Items.IRON_INGOT, Items.IRON_ORE);
        smelt(out, "copper_ingot", Items.COPPER_INGOT, Items.RAW_COPPER);
        smelt(out, "charcoal", Items.CHARCOAL, Items.OAK_LOG);
        smelt(out, "charcoal_from_birch_log", Items.CHARCOAL, Items.BIRCH_LOG);
        smelt(out, "iron_nugget_from_iron_pickaxe", Items.IRON_NUGGET, Items.IRON_PICKAXE);
        smelt(out, "iron_nugget_from_iron_sword", Items.IRON_NUGGET, Items.IRON_SWORD);
        smelt(out, "iron_nugget_from_iron_axe", Items.IRON_NUGGET, Items.IRON_AXE);
        return out;
    }

    private static ResourceKey<Recipe<?>> key(String name) {
        return ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace(name));
    }

    private static void shapeless(List<RecipeHolder<?>> out, String name, Item result, int count, Item... inputs) {
        List<Ingredient> ingredients = new ArrayList<>();
        for (Item input : inputs) ingredients.add(Ingredient.of(input));
        out.add(new RecipeHolder<>(key(name), new ShapelessRecipe(new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, ""), new ItemStackTemplate(result, count), ingredients)));
    }

    private static void shaped(List<RecipeHolder<?>> out, String name, Item result, int count, Map<Character, Ingredient> key, String... rows) {
        out.add(new RecipeHolder<>(key(name), ShapedRecipe.of(new ItemStackTemplate(result, count), key, rows)));
    }

    private static void smelt(List<RecipeHolder<?>> out, String name, Item result, Item input) {
        // Each id gets a _from_smelting suffix and each recipe 0.1 experience, unlike Minecraft,
        // whose cobblestone recipe is plain stone and whose raw iron smelting gives 0.7.
        out.add(new RecipeHolder<>(key(name + "_from_smelting"),
                new SmeltingRecipe("", Ingredient.of(input), new ItemStackTemplate(result, 1), 0.1F, 200)));
    }
}
