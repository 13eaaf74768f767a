// Stand-in for Minecraft's Items: only what nexus_systems calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered under "minecraft" in BuiltInRegistries.ITEM. */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item GLASS = register("glass", new BlockItem(Blocks.GLASS, new Item.Properties()));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    public static final Item RED_SAND = register("red_sand", new BlockItem(Blocks.RED_SAND, new Item.Properties()));
    public static final Item GRAVEL = register("gravel", new BlockItem(Blocks.GRAVEL, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item BIRCH_LOG = register("birch_log", new BlockItem(Blocks.BIRCH_LOG, new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item BIRCH_PLANKS = register("birch_planks", new BlockItem(Blocks.BIRCH_PLANKS, new Item.Properties()));
    public static final Item SPRUCE_PLANKS = register("spruce_planks", new BlockItem(Blocks.SPRUCE_PLANKS, new Item.Properties()));
    public static final Item JUNGLE_PLANKS = register("jungle_planks", new BlockItem(Blocks.JUNGLE_PLANKS, new Item.Properties()));
    public static final Item OAK_SLAB = register("oak_slab", new BlockItem(Blocks.OAK_SLAB, new Item.Properties()));
    public static final Item OAK_LEAVES = register("oak_leaves", new BlockItem(Blocks.OAK_LEAVES, new Item.Properties()));
    public static final Item OAK_SAPLING = register("oak_sapling", new BlockItem(Blocks.OAK_SAPLING, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH, new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new BlockItem(Blocks.DIAMOND_BLOCK, new Item.Properties()));
    public static final Item COAL_BLOCK = register("coal_block", new BlockItem(Blocks.COAL_BLOCK, new Item.Properties()));
    public static final Item DRIED_KELP_BLOCK = register("dried_kelp_block", new BlockItem(Blocks.DRIED_KELP_BLOCK, new Item.Properties()));
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item CACTUS = register("cactus", new BlockItem(Blocks.CACTUS, new Item.Properties()));
    public static final Item SUGAR_CANE = register("sugar_cane", new BlockItem(Blocks.SUGAR_CANE, new Item.Properties()));
    public static final Item PUMPKIN = register("pumpkin", new BlockItem(Blocks.PUMPKIN, new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item STONE_BRICKS = register("stone_bricks", new BlockItem(Blocks.STONE_BRICKS, new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new BlockItem(Blocks.PLAYER_HEAD, new Item.Properties()));
    /**
     * This is a plain item here, while the game's barrier item is a block item that places the
     * barrier block.
     */
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    /**
     * The apple has no food value here, unlike the game, where it can be eaten.
     */
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    /**
     * The tools are plain items that only have durability and carry no mining speed or attack
     * damage, unlike the game's tools; only ItemStack.isCorrectToolForDrops treats the three
     * pickaxes specially.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(new Item.Properties().durability(131)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item LIME_DYE = register("lime_dye", new DyeItem(new Item.Properties().component(DataComponents.DYE, DyeColor.LIME)));

    static {
        // The rest of the coloured vanilla family, so the item registry is about as varied as the game's.
        for (DyeColor color : DyeColor.values()) {
            if (color != DyeColor.LIME) {
                register(color.getName() + "_dye", new DyeItem(new Item.Properties().component(DataComponents.DYE, color)));
            }
            for (String kind : new String[] {"wool", "carpet", "concrete", "concrete_powder", "stained_glass", "terracotta"}) {
                // These coloured blocks are registered as plain items, not block items, so none of
                // them places a block, unlike in the game.
                register(color.getName() + "_" + kind, new Item(new Item.Properties()));
            }
        }
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }

    /** Loads this class, which registers every item above. */
    public static void bootstrap() {
    }
}
