// Stand-in for Minecraft's Blocks: only the vanilla blocks nexus_systems names.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike Minecraft's Blocks, every entry here registers with default properties (no strength,
 * sound or map colour is set). All but air, the fluids, the redstone block, the chest, the hopper,
 * the furnaces and the cauldrons are plain Block. So grass, logs, leaves, iron ore, torches, slabs
 * and the rest lack their real classes, their behaviour and block-state properties such as a log's
 * axis.
 */
public final class Blocks {
    public static final Block AIR = register("air", p -> new AirBlock(p), props().noCollision());
    public static final Block STONE = plain("stone");
    public static final Block GRASS_BLOCK = plain("grass_block");
    public static final Block COBBLESTONE = plain("cobblestone");
    public static final Block DIRT = plain("dirt");
    public static final Block OAK_PLANKS = plain("oak_planks");
    public static final Block OAK_LOG = plain("oak_log");
    public static final Block OAK_LEAVES = plain("oak_leaves");
    public static final Block GLASS = plain("glass");
    public static final Block IRON_ORE = plain("iron_ore");
    public static final Block IRON_BLOCK = plain("iron_block");
    public static final Block STONE_BRICKS = plain("stone_bricks");
    public static final Block SMOOTH_STONE = plain("smooth_stone");
    public static final Block END_STONE = plain("end_stone");
    public static final Block POLISHED_DEEPSLATE = plain("polished_deepslate");
    public static final Block DEEPSLATE_TILES = plain("deepslate_tiles");
    public static final Block CRAFTING_TABLE = plain("crafting_table");
    public static final Block POTTED_FLOWERING_AZALEA = plain("potted_flowering_azalea");
    public static final Block REDSTONE_LAMP = plain("redstone_lamp");
    public static final Block BIRCH_LOG = plain("birch_log");
    public static final Block BIRCH_PLANKS = plain("birch_planks");
    public static final Block SPRUCE_PLANKS = plain("spruce_planks");
    public static final Block JUNGLE_PLANKS = plain("jungle_planks");
    public static final Block OAK_SAPLING = plain("oak_sapling");
    public static final Block OAK_SLAB = plain("oak_slab");
    public static final Block CACTUS = plain("cactus");
    public static final Block COAL_BLOCK = plain("coal_block");
    public static final Block DIAMOND_BLOCK = plain("diamond_block");
    public static final Block DRIED_KELP_BLOCK = plain("dried_kelp_block");
    public static final Block GRAVEL = plain("gravel");
    public static final Block SAND = plain("sand");
    public static final Block RED_SAND = plain("red_sand");
    public static final Block OBSIDIAN = plain("obsidian");
    public static final Block PUMPKIN = plain("pumpkin");
    public static final Block SUGAR_CANE = plain("sugar_cane");
    public static final Block TORCH = plain("torch");
    public static final Block PLAYER_HEAD = plain("player_head");
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), props().noCollision());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), props().noCollision());
    public static final Block REDSTONE_BLOCK = register("redstone_block", RedstoneBlock::new, props());
    public static final Block CHEST = register("chest", ChestBlock::new, props());
    public static final Block HOPPER = register("hopper", HopperBlock::new, props());
    public static final Block FURNACE = register("furnace", p -> new FurnaceBlock(FurnaceBlock.Kind.FURNACE, p), props());
    public static final Block BLAST_FURNACE = register("blast_furnace", p -> new FurnaceBlock(FurnaceBlock.Kind.BLAST_FURNACE, p), props());
    public static final Block SMOKER = register("smoker", p -> new FurnaceBlock(FurnaceBlock.Kind.SMOKER, p), props());
    public static final Block CAULDRON = register("cauldron", CauldronBlock::new, props());
    public static final Block WATER_CAULDRON = register("water_cauldron", LayeredCauldronBlock::new, props());
    public static final Block LAVA_CAULDRON = register("lava_cauldron", LavaCauldronBlock::new, props());

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block plain(String id) {
        return register(id, Block::new, props());
    }

    private static <B extends Block> B register(String id, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), factory.apply(properties));
    }
}
