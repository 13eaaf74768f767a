/*
 * Declares every block of the mod in one deferred register under the nexus_systems namespace, each
 * with a constructor and a supplier of properties that the register calls when blocks are
 * registered. Most devices start from the shared device() properties and add occlusion, light or
 * piston rules, with light often computed from a state value such as POWERED, CHARGE or LIT. Small
 * factories build families that differ by one parameter: processor and cell tiers, crystal bud
 * sizes, machine kinds and legacy port kinds. NexusBlockEntities reads these holders to bind block
 * entity types to blocks, so the ids and holders here are shared with it.
 */
package dev.nexus.registry;

import dev.nexus.block.AntennaBlock;
import dev.nexus.block.AssemblerBlock;
import dev.nexus.block.BuddingCristaliteBlock;
import dev.nexus.block.CableBlock;
import dev.nexus.block.CraftingProcessorBlock;
import dev.nexus.block.DriveBlock;
import dev.nexus.block.EnergyCellBlock;
import dev.nexus.block.InterfaceBlock;
import dev.nexus.block.LegacyPortBlock;
import dev.nexus.block.LevelEmitterBlock;
import dev.nexus.block.LogicControllerBlock;
import dev.nexus.block.ProductionControllerBlock;
import dev.nexus.block.RouterControllerBlock;
import dev.nexus.block.SwitchCableBlock;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlock;
import dev.nexus.machine.MachineKind;
import dev.nexus.machine.SolarPanelBlock;
import dev.nexus.part.PartType;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.AmethystBlock;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

public final class NexusBlocks {
    /**
     * Declared first because the static fields below run in textual order and all register through
     * it.
     */
    public static final DeferredRegister.Blocks REGISTER =
            DeferredRegister.createBlocks("nexus_systems");

    /**
     * Builds a fresh Properties object on each call, so chained changes such as noOcclusion or
     * lightLevel on one block never reach another. Hardness 2.2 sets mining time and 6.0 sets
     * explosion resistance.
     */
    private static BlockBehaviour.Properties device() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.2F, 6.0F)
                .sound(SoundType.METAL);
    }

    /**
     * Uses its own properties instead of device(): a single strength of 0.6 sets both hardness and
     * resistance, and noOcclusion keeps neighbouring faces from being culled against it as they
     * would be against a full cube.
     */
    public static final DeferredBlock<CableBlock> CABLE =
            REGISTER.registerBlock(
                    "cable",
                    CableBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(0.6F)
                            .sound(SoundType.METAL)
                            .noOcclusion()
            );

    /**
     * NexusBlocks::device serves as the properties supplier, so the drive gets its own fresh
     * device properties.
     */
    public static final DeferredBlock<DriveBlock> DRIVE =
            REGISTER.registerBlock("drive", DriveBlock::new, NexusBlocks::device);

    public static final DeferredBlock<AssemblerBlock> ASSEMBLER =
            REGISTER.registerBlock(
                    "assembler",
                    AssemblerBlock::new,
                    () -> device().noOcclusion()
            );

    public static final DeferredBlock<InterfaceBlock> INTERFACE =
            REGISTER.registerBlock("interface", InterfaceBlock::new, NexusBlocks::device);

    /**
     * Production and logic controllers glow at a constant 5 in every state.
     */
    public static final DeferredBlock<ProductionControllerBlock> PRODUCTION_CONTROLLER =
            REGISTER.registerBlock(
                    "production_controller",
                    ProductionControllerBlock::new,
                    () -> device().lightLevel(state -> 5)
            );

    public static final DeferredBlock<LogicControllerBlock> LOGIC_CONTROLLER =
            REGISTER.registerBlock(
                    "logic_controller",
                    LogicControllerBlock::new,
                    () -> device().lightLevel(state -> 5)
            );

    public static final DeferredBlock<AntennaBlock> ANTENNA =
            REGISTER.registerBlock(
                    "antenna",
                    AntennaBlock::new,
                    () -> device().noOcclusion().lightLevel(state -> 7)
            );

    /**
     * Light depends on state: POWERED true gives 7, false gives 0, so the glow switches whenever
     * the block changes POWERED.
     */
    public static final DeferredBlock<LevelEmitterBlock> LEVEL_EMITTER =
            REGISTER.registerBlock(
                    "stock_sensor",
                    LevelEmitterBlock::new,
                    () -> device()
                            .noOcclusion()
                            .lightLevel(state -> state.getValue(LevelEmitterBlock.POWERED) ? 7 : 0)
            );

    public static final DeferredBlock<SwitchCableBlock> SWITCH_CABLE =
            REGISTER.registerBlock(
                    "switch_cable",
                    SwitchCableBlock::new,
                    () -> device().noOcclusion()
            );

    public static final DeferredBlock<RouterControllerBlock> ROUTER_CONTROLLER =
            REGISTER.registerBlock(
                    "router_controller",
                    RouterControllerBlock::new,
                    () -> device().lightLevel(state -> 9)
            );

    /**
     * Registers one processor tier under the id held by tier.id; the lambda captures lightLevel,
     * so BASIC glows at 4, ADVANCED at 7 and ELITE at 10 in every state.
     */
    private static DeferredBlock<CraftingProcessorBlock> processor(CraftingProcessorBlock.Tier tier, int lightLevel) {
        return REGISTER.registerBlock(
                tier.id,
                p -> new CraftingProcessorBlock(p, tier),
                () -> device().lightLevel(state -> lightLevel)
        );
    }

    public static final DeferredBlock<CraftingProcessorBlock> CRAFTING_PROCESSOR =
            processor(CraftingProcessorBlock.Tier.BASIC, 4);
    public static final DeferredBlock<CraftingProcessorBlock> CRAFTING_PROCESSOR_ADVANCED =
            processor(CraftingProcessorBlock.Tier.ADVANCED, 7);
    public static final DeferredBlock<CraftingProcessorBlock> CRAFTING_PROCESSOR_ELITE =
            processor(CraftingProcessorBlock.Tier.ELITE, 10);

    /**
     * Each cell tier is registered under tier.id with light twice the CHARGE value of its state:
     * CHARGE 3 gives light 6, while CHARGE 0 leaves the cell dark.
     */
    private static DeferredBlock<EnergyCellBlock> energyCell(EnergyCellBlock.Tier tier) {
        return REGISTER.registerBlock(
                tier.id,
                p -> new EnergyCellBlock(p, tier),
                () -> device().lightLevel(state -> state.getValue(EnergyCellBlock.CHARGE) * 2)
        );
    }

    public static final DeferredBlock<EnergyCellBlock> ENERGY_CELL =
            energyCell(EnergyCellBlock.Tier.BASIC);
    public static final DeferredBlock<EnergyCellBlock> DENSE_ENERGY_CELL =
            energyCell(EnergyCellBlock.Tier.DENSE);
    public static final DeferredBlock<EnergyCellBlock> CREATIVE_ENERGY_CELL =
            energyCell(EnergyCellBlock.Tier.CREATIVE);

    // --- Resource structure (stone ores, deepslate variants) -------------------

    public static final DeferredBlock<Block> NEXITE_ORE = REGISTER.registerBlock("nexite_ore",
            p -> new DropExperienceBlock(UniformInt.of(1, 3), p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    /**
     * UniformInt.of(1, 3) picks 1 to 3 experience inclusive, the same as the stone variant;
     * hardness rises from 3.0 to 4.5 while resistance stays 3.0, and requiresCorrectToolForDrops
     * means nothing drops when it is mined with the wrong tool.
     */
    public static final DeferredBlock<Block> DEEPSLATE_NEXITE_ORE = REGISTER.registerBlock("deepslate_nexite_ore",
            p -> new DropExperienceBlock(UniformInt.of(1, 3), p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops());

    /**
     * Fluxite drops 2 to 5 experience, in both stone and deepslate forms.
     */
    public static final DeferredBlock<Block> FLUXITE_ORE = REGISTER.registerBlock("fluxite_ore",
            p -> new DropExperienceBlock(UniformInt.of(2, 5), p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_FLUXITE_ORE = REGISTER.registerBlock("deepslate_fluxite_ore",
            p -> new DropExperienceBlock(UniformInt.of(2, 5), p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops());

    /**
     * Voidite has no deepslate variant here; its resistance of 9.0 is three times that of the
     * other ores, and it drops 3 to 7 experience.
     */
    public static final DeferredBlock<Block> VOIDITE_ORE = REGISTER.registerBlock("voidite_ore",
            p -> new DropExperienceBlock(UniformInt.of(3, 7), p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.SAND)
                    .strength(3.5F, 9.0F).requiresCorrectToolForDrops());

    // --- Cristalite crystal structure --------------------------------------------
    // Buds are plain amethyst cluster blocks.

    public static final DeferredBlock<Block> CRISTALITE_BLOCK = REGISTER.registerBlock("cristalite_block",
            AmethystBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.5F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops());

    /**
     * randomTicks makes the level deliver random ticks to this block, which it would otherwise
     * never receive; PushReaction.DESTROY makes a piston break it instead of moving it.
     */
    public static final DeferredBlock<BuddingCristaliteBlock> BUDDING_CRISTALITE = REGISTER.registerBlock("budding_cristalite",
            BuddingCristaliteBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).randomTicks()
                    .strength(1.5F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Sizes run from cluster down to small bud; each call passes shape height, side offset and
     * light, e.g. the cluster is 7 tall with offset 3 and light 5, and the small bud is 3 tall
     * with offset 4 and light 1.
     */
    public static final DeferredBlock<AmethystClusterBlock> CRISTALITE_CLUSTER =
            bud("cristalite_cluster", 7, 3, 5, SoundType.AMETHYST_CLUSTER);
    public static final DeferredBlock<AmethystClusterBlock> LARGE_CRISTALITE_BUD =
            bud("large_cristalite_bud", 5, 3, 4, SoundType.LARGE_AMETHYST_BUD);
    public static final DeferredBlock<AmethystClusterBlock> MEDIUM_CRISTALITE_BUD =
            bud("medium_cristalite_bud", 4, 3, 2, SoundType.MEDIUM_AMETHYST_BUD);
    public static final DeferredBlock<AmethystClusterBlock> SMALL_CRISTALITE_BUD =
            bud("small_cristalite_bud", 3, 4, 1, SoundType.SMALL_AMETHYST_BUD);

    /**
     * Wraps the vanilla AmethystClusterBlock, whose height and edge-offset parameters receive
     * these ints widened to float. forceSolidOn counts the block as solid despite its thin shape,
     * noOcclusion keeps neighbouring faces visible, and DESTROY makes pistons break it. The light
     * lambda captures a fixed level, so every state glows the same.
     */
    private static DeferredBlock<AmethystClusterBlock> bud(String id, int height, int xyOffset, int light, SoundType sound) {
        return REGISTER.registerBlock(id,
                p -> new AmethystClusterBlock(height, xyOffset, p),
                () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).forceSolidOn()
                        .noOcclusion().sound(sound).strength(1.5F).lightLevel(state -> light)
                        .pushReaction(PushReaction.DESTROY));
    }

    // --- Machines + power nodes --------------------------------------------------

    private static DeferredBlock<MachineBlock> machine(String id, @Nullable MachineKind recipe) {
        // Registers a machine whose kind may be null, as for the generator; light is 10 while the
        // state's LIT is true and 0 otherwise. The kind here is set apart from the one fixed in
        // NexusBlockEntities' lambdas; REFINER uses REFINING on both sides.
        return REGISTER.registerBlock(id,
                p -> new MachineBlock(p, recipe),
                () -> device().noOcclusion()
                        .lightLevel(state -> state.getValue(MachineBlock.LIT) ? 10 : 0));
    }

    /**
     * GENERATOR gets no kind; its block entity type in NexusBlockEntities uses the separate
     * GeneratorBlockEntity class.
     */
    public static final DeferredBlock<MachineBlock> GENERATOR = machine("generator", null);
    public static final DeferredBlock<MachineBlock> REFINER = machine("refiner", MachineKind.REFINING);
    public static final DeferredBlock<MachineBlock> CHIP_PRESS = machine("chip_press", MachineKind.PRESSING);
    public static final DeferredBlock<MachineBlock> INFUSER = machine("infuser", MachineKind.INFUSING);

    // The liquid generator reuses MachineBlock's LIT glow with its own block-entity
    // factory and no machine kind.
    public static final DeferredBlock<MachineBlock> LIQUID_GENERATOR =
            REGISTER.registerBlock("liquid_generator",
                    p -> new MachineBlock(p, null, LiquidGeneratorBlockEntity::new),
                    () -> device().noOcclusion()
                            .lightLevel(state -> state.getValue(MachineBlock.LIT) ? 10 : 0));

    /**
     * PushReaction.BLOCK stops pistons from moving the panel at all, unlike the DESTROY used for
     * crystal blocks.
     */
    public static final DeferredBlock<SolarPanelBlock> SOLAR_PANEL =
            REGISTER.registerBlock("solar_panel",
                    SolarPanelBlock::new,
                    () -> device().noOcclusion().pushReaction(PushReaction.BLOCK));

    /**
     * Passes true as the second constructor argument; both panels share one block entity type in
     * NexusBlockEntities.
     */
    public static final DeferredBlock<SolarPanelBlock> ADVANCED_SOLAR_PANEL =
            REGISTER.registerBlock("advanced_solar_panel",
                    p -> new SolarPanelBlock(p, true),
                    () -> device().noOcclusion().pushReaction(PushReaction.BLOCK));

    // --- Legacy port blocks ------------------------------------------------------

    // One port block per legacy id; the given part type selects the port behaviour
    // via LegacyPortBlock.
    private static DeferredBlock<LegacyPortBlock> legacy(String id, PartType kind) {
        // Every port uses the plain device() properties; the ids are the old per-kind names that
        // NexusBlockEntities aliases to legacy_port, so the two lists hold the same eight names.
        return REGISTER.registerBlock(id, p -> new LegacyPortBlock(p, kind), NexusBlocks::device);
    }

    /**
     * Each legacy id pairs with one PartType, e.g. intake_port with IMPORTER and output_port with
     * EXPORTER.
     */
    public static final DeferredBlock<LegacyPortBlock> LEGACY_INVENTORY_PORT = legacy("inventory_port", PartType.INVENTORY_CONNECTOR);
    public static final DeferredBlock<LegacyPortBlock> LEGACY_INTAKE_PORT = legacy("intake_port", PartType.IMPORTER);
    public static final DeferredBlock<LegacyPortBlock> LEGACY_OUTPUT_PORT = legacy("output_port", PartType.EXPORTER);
    /**
     * The id keeps the _block suffix, matching the alias entry in NexusBlockEntities.
     */
    public static final DeferredBlock<LegacyPortBlock> LEGACY_MACHINE_FEEDER =
            legacy("machine_feeder_block", PartType.MACHINE_FEEDER);
    public static final DeferredBlock<LegacyPortBlock> LEGACY_TERMINAL = legacy("terminal", PartType.TERMINAL_PANEL);
    public static final DeferredBlock<LegacyPortBlock> LEGACY_MACHINE_TERMINAL = legacy("machine_terminal", PartType.MACHINE_TERMINAL);
    public static final DeferredBlock<LegacyPortBlock> LEGACY_STOCK_MONITOR = legacy("stock_monitor", PartType.STOCK_MONITOR);
    public static final DeferredBlock<LegacyPortBlock> LEGACY_ORDER_PANEL = legacy("order_panel", PartType.ORDER_PANEL);

    /**
     * Private so no instance can be made; only the static holders are used.
     */
    private NexusBlocks() {
    }
}
