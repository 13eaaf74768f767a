// Stand-in helper (not a Minecraft type): reads data/<ns>/loot_table/blocks/*.json and evaluates the parts of
// block loot tables that the tables on the class path use.
package net.minecraft.world.level.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Block loot tables: pools with rolls and conditions; entries "item" and "alternatives";
 * conditions "block_state_property", "match_tool" (enchantment levels), "inverted",
 * "survives_explosion"; functions "set_count" and "copy_components" (from the block entity).
 */
final class BlockLoot {
    private static Map<Identifier, JsonObject> tables;

    private BlockLoot() {
    }

    /** The table for the block id, or null when there is none. */
    @Nullable
    static JsonObject table(Identifier block) {
        synchronized (BlockLoot.class) {
            if (tables == null) {
                Map<Identifier, JsonObject> read = new HashMap<>();
                TagLoader.listJson("loot_table/blocks").forEach((id, files) ->
                        read.put(id, files.get(files.size() - 1).getAsJsonObject()));
                tables = read;
            }
        }
        return tables.get(block);
    }

    /** What the table gives for the block broken with the tool. */
    static List<ItemStack> drops(JsonObject table, BlockState state, @Nullable BlockEntity be, ItemStack tool,
            RandomSource random) {
        Context ctx = new Context(state, be, tool, random);
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement p : array(table, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditions(pool, ctx)) continue;
            int rolls = pool.has("rolls") ? number(pool.get("rolls"), random) : 1;
            for (int i = 0; i < rolls; i++) {
                List<ItemStack> rolled = new ArrayList<>();
                for (JsonElement e : array(pool, "entries")) {
                    if (entry(e.getAsJsonObject(), ctx, rolled)) break;
                }
                for (ItemStack s : rolled) {
                    ItemStack done = functions(pool, s, ctx);
                    if (!done.isEmpty()) out.add(done);
                }
            }
        }
        return out;
    }

    private record Context(BlockState state, @Nullable BlockEntity be, ItemStack tool, RandomSource random) {
    }

    /** Adds what the entry gives; returns whether the entry applied (for alternatives). */
    private static boolean entry(JsonObject entry, Context ctx, List<ItemStack> out) {
        if (!conditions(entry, ctx)) return false;
        String type = type(entry, "type");
        switch (type) {
            case "minecraft:alternatives" -> {
                for (JsonElement child : array(entry, "children")) {
                    if (entry(child.getAsJsonObject(), ctx, out)) return true;
                }
                return false;
            }
            case "minecraft:item" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
                ItemStack stack = functions(entry, new ItemStack(item), ctx);
                if (!stack.isEmpty()) out.add(stack);
                return true;
            }
            case "minecraft:empty" -> {
                return true;
            }
            default -> throw new IllegalArgumentException("Unknown loot entry type " + type);
        }
    }

    private static boolean conditions(JsonObject owner, Context ctx) {
        for (JsonElement c : array(owner, "conditions")) {
            if (!condition(c.getAsJsonObject(), ctx)) return false;
        }
        return true;
    }

    private static boolean condition(JsonObject c, Context ctx) {
        String type = type(c, "condition");
        switch (type) {
            case "minecraft:survives_explosion" -> {
                return true;
            }
            case "minecraft:inverted" -> {
                return !condition(c.getAsJsonObject("term"), ctx);
            }
            case "minecraft:block_state_property" -> {
                if (c.has("block") && !Identifier.parse(c.get("block").getAsString())
                        .equals(BuiltInRegistries.BLOCK.getKey(ctx.state().getBlock()))) return false;
                JsonObject props = c.has("properties") ? c.getAsJsonObject("properties") : new JsonObject();
                for (Map.Entry<String, JsonElement> p : props.entrySet()) {
                    Property<?> property = ctx.state().getBlock().getStateDefinition().getProperty(p.getKey());
                    // Each value must be a plain string; Minecraft also accepts a range object
                    // with min and max, which getAsString cannot read.
                    if (property == null || !p.getValue().getAsString().equals(valueName(ctx.state(), property))) return false;
                }
                return true;
            }
            case "minecraft:match_tool" -> {
                return matchTool(c.has("predicate") ? c.getAsJsonObject("predicate") : new JsonObject(), ctx.tool());
            }
            default -> throw new IllegalArgumentException("Unknown loot condition " + type);
        }
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** An item predicate: "items" (ids) and the enchantments the tool must carry. */
    private static boolean matchTool(JsonObject predicate, ItemStack tool) {
        if (predicate.has("items")) {
            JsonElement items = predicate.get("items");
            List<String> ids = new ArrayList<>();
            if (items.isJsonArray()) items.getAsJsonArray().forEach(i -> ids.add(i.getAsString()));
            else ids.add(items.getAsString());
            // Ids are compared as written, so an item tag such as "#minecraft:..." never matches
            // here; Minecraft resolves item tags.
            String id = BuiltInRegistries.ITEM.getKey(tool.getItem()).toString();
            if (!ids.contains(id)) return false;
        }
        JsonObject sub = predicate.has("predicates") ? predicate.getAsJsonObject("predicates") : new JsonObject();
        if (sub.has("minecraft:enchantments")) {
            ItemEnchantments have = tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            for (JsonElement e : sub.getAsJsonArray("minecraft:enchantments")) {
                JsonObject want = e.getAsJsonObject();
                // The field is read as one id; Minecraft also accepts a list of ids or a tag.
                String ench = Identifier.parse(want.get("enchantments").getAsString()).toString();
                int level = have.levels().getOrDefault(ench, 0);
                int min = 1;
                int max = Integer.MAX_VALUE;
                if (want.has("levels")) {
                    JsonElement l = want.get("levels");
                    if (l.isJsonPrimitive()) {
                        min = max = l.getAsInt();
                    } else {
                        if (l.getAsJsonObject().has("min")) min = l.getAsJsonObject().get("min").getAsInt();
                        if (l.getAsJsonObject().has("max")) max = l.getAsJsonObject().get("max").getAsInt();
                    }
                }
                if (level < min || level > max) return false;
            }
        }
        return true;
    }

    private static ItemStack functions(JsonObject owner, ItemStack stack, Context ctx) {
        for (JsonElement f : array(owner, "functions")) {
            JsonObject fn = f.getAsJsonObject();
            if (!conditions(fn, ctx)) continue;
            String type = type(fn, "function");
            switch (type) {
                // The "add" flag is ignored, so the count is always replaced; Minecraft adds to
                // the current count when that flag is true.
                case "minecraft:set_count" -> stack.setCount(number(fn.get("count"), ctx.random()));
                case "minecraft:explosion_decay" -> {
                    // Nothing here explodes.
                }
                case "minecraft:copy_components" -> {
                    if (ctx.be() == null) break;
                    List<String> include = new ArrayList<>();
                    // Only "include" is read; the "exclude" list and the "source" field are
                    // ignored here, while Minecraft honours them.
                    array(fn, "include").forEach(i -> include.add(Identifier.parse(i.getAsString()).toString()));
                    for (TypedDataComponent<?> c : ctx.be().collectComponents()) {
                        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(c.type());
                        if (!fn.has("include") || id != null && include.contains(id.toString())) set(stack, c);
                    }
                }
                default -> throw new IllegalArgumentException("Unknown loot function " + type);
            }
        }
        return stack;
    }

    private static <T> void set(ItemStack stack, TypedDataComponent<T> c) {
        stack.set(c.type(), c.value());
    }

    /** A number: a constant, or {"type": "minecraft:uniform", "min", "max"}. */
    private static int number(JsonElement n, RandomSource random) {
        // Casting truncates, so 2.7 gives 2 here; Minecraft's number providers round it, giving 3.
        if (n.isJsonPrimitive()) return (int) n.getAsFloat();
        JsonObject o = n.getAsJsonObject();
        String type = o.has("type") ? type(o, "type") : "minecraft:uniform";
        if (type.equals("minecraft:constant")) return (int) o.get("value").getAsFloat();
        int min = (int) o.get("min").getAsFloat();
        int max = (int) o.get("max").getAsFloat();
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    private static String type(JsonObject o, String field) {
        return Identifier.parse(o.get(field).getAsString()).toString();
    }

    private static JsonArray array(JsonObject o, String field) {
        return o.has(field) ? o.getAsJsonArray(field) : new JsonArray();
    }
}
