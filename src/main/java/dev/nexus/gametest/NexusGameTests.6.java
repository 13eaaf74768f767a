package dev.nexus.gametest;

import dev.nexus.block.CableBlock;
import dev.nexus.block.CableColor;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.part.PartType;
import dev.nexus.part.StockMonitorLogic;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/**
 * Game tests for storage cells, fluid portions, the stock sensor and production controller, cable
 * colours, the stock monitor, transfer-part upgrade cards and the Assembler. Each test builds its
 * own blocks in the "empty" template at positions relative to the test.
 */
public final class NexusGameTests {

    // --- cells ---

    private static final FluidKey WATER = FluidKey.of(Fluids.WATER);

    /** Whether an item id is registered. */
    private static boolean itemExists(String id) {
        // tryParse gives null for a malformed id, so a bad id yields false instead of throwing.
        Identifier rl = Identifier.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
    }

    @GameTest(template = "empty")
    public static void chemicalCellStoresChemicals(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.CHEMICAL_CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 1));
        ChemicalKey hydrogen = ChemicalKey.of("mekanism:hydrogen");
        ChemicalKey oxygen = ChemicalKey.of("mekanism:oxygen");
        // The cell counts all chemical types against one capacity. After these three steps it
        // holds 20000 + 5000 - 4000 = 21000.
        h.assertTrue(n.chemicals().insert(hydrogen, 20_000, false) == 20_000, "20 buckets of hydrogen stored");
        h.assertTrue(n.chemicals().insert(oxygen, 5_000, false) == 5_000, "oxygen stored");
        h.assertTrue(n.chemicals().extract(hydrogen, 4_000, false) == 4_000, "4 buckets taken");
        // over capacity: only the free space is filled (21000 are used)
        long capacity = NexusItems.CHEMICAL_CELLS.get(CellTier.BASIC).get().capacity();
        // Asking for a full capacity must insert only what is left, which is capacity - 21000. The
        // cell is then exactly full.
        h.assertTrue(n.chemicals().insert(hydrogen, capacity, false) == capacity - 21_000,
                "never over capacity");
        // a chemical cell takes no fluids
        h.assertTrue(n.fluids().insert(FluidKey.of(Fluids.WATER), 1_000, false) == 0,
                "a chemical cell does not take fluids");
        NexusComponents.CellSummary summary = drive.cells().getStackInSlot(0)
                .get(NexusComponents.CELL_SUMMARY.get());
        // The summary on the cell stack follows the contents: items equals capacity because the
        // cell is full, and types is 2 (hydrogen and oxygen).
        h.assertTrue(summary != null && summary.items() == capacity && summary.types() == 2,
                "cell summary updated");
        h.succeed();
    }

    // --- fluids ---

    /** Drive with a fluid cell and water in stock. */
    private static Network fluidNetworkWithWater(GameTestHelper h, long water) {
        fluidDrive(h, new BlockPos(1, 1, 1));
        Network n = network(h, new BlockPos(1, 1, 1));
        // The whole amount must fit in the one fluid cell, or this assertion fails before the test
        // starts.
        h.assertTrue(n.fluids().insert(WATER, water, false) == water, "water stored");
        return n;
    }

    @GameTest(template = "empty")
    public static void portionsGoToTheFluidStorage(GameTestHelper h) {
        var drive = fluidDrive(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(1, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 1));
        // This item key stands for water portions, so item storage operations on it reach the
        // fluid storage.
        ItemKey water = VirtualKeys.fluid(WATER);
        // water portions are stored as real water in the fluid cell, never in the item cell
        h.assertTrue(n.storage().insert(water, 3_000, false) == 3_000,
                "3000 mB of water portions stored");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 3_000,
                "they are real water in the fluid cell");
        h.assertTrue(n.storage().computeInventory().get(water) == 3_000,
                "planning sees the water as a portion");
        // Native inventory is what other mods see, and it must not list portions even though the
        // planning inventory above does.
        h.assertTrue(n.storage().computeNativeInventory().get(water) == 0,
                "other mods never see portions");
        NexusComponents.CellSummary summary = drive.cells().getStackInSlot(1)
                .get(NexusComponents.CELL_SUMMARY.get());
        // A null summary is accepted, since a cell that has never stored anything may carry none.
        h.assertTrue(summary == null || summary.items() == 0,
                "the item cell never stores a portion");
        // taking portions takes water
        h.assertTrue(n.storage().extract(water, 1_000, false) == 1_000
                && n.fluids().computeInventory().get(WATER) == 2_000,
                "taking a portion takes water");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void recipeCardPoursFluidIntoMachine(GameTestHelper h) {
        // processing pattern: water in, stone out; a Machine Feeder pours into a cauldron
        Network n = fluidNetworkWithWater(h, 4_000);
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CRAFTING_PROCESSOR.get());
        MachineFeederLogic feeder = part(h, new BlockPos(3, 1, 1),
                PartType.MACHINE_FEEDER, Direction.EAST).feeder;
        h.setBlock(new BlockPos(4, 1, 1), Blocks.CAULDRON);
        feeder.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, VirtualKeys.fluid(WATER), 1_000)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
        // The network is read again after the cable, processor and feeder are placed, so the
        // submit goes to the network those devices belong to.
        n = network(h, new BlockPos(1, 1, 1));
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.STONE), 1, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started,
                "job with a fluid input starts: " + result);
        // the drive must now have 3000 mB: the job has taken the water
        h.assertTrue(network(h, new BlockPos(1, 1, 1)).fluids().computeInventory().get(WATER) == 3_000,
                "the job took exactly 1 bucket of water");
        h.succeedWhen(() -> {
            BlockState cauldron = h.getBlockState(new BlockPos(4, 1, 1));
            // One 1000 mB bucket fills a cauldron to water level 3, the full level. This passes
            // only once the feeder has poured the whole amount.
            h.assertTrue(cauldron.is(Blocks.WATER_CAULDRON)
                    && cauldron.getValue(LayeredCauldronBlock.LEVEL) == 3,
                    "the Machine Feeder poured the bucket into the cauldron: " + cauldron);
        });
    }

    @GameTest(template = "empty")
    public static void fluidJobGivesWaterBackWhenProcessorBreaks(GameTestHelper h) {
        Network n = fluidNetworkWithWater(h, 4_000);
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CRAFTING_PROCESSOR.get());
        MachineFeederLogic feeder = part(h, new BlockPos(3, 1, 1),
                PartType.MACHINE_FEEDER, Direction.EAST).feeder;
        feeder.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, VirtualKeys.fluid(WATER), 2_500)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
        n = network(h, new BlockPos(1, 1, 1));
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.STONE), 1, null)
                instanceof CraftingService.SubmitResult.Started,
                "job starts");
        // Submitting moves the pattern input into the job: 4000 - 2500 = 1500.
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_500,
                "2.5 buckets are in the job");
        // destroying the processor (drops contents) must pour the water back
        CraftingProcessorBlockEntity cpu =
                Tests.be(h, new BlockPos(2, 1, 2));
        // dropContents is called directly, without breaking the block. The 2500 mB held by the job
        // must go back, giving 1500 + 2500 = 4000.
        cpu.dropContents(h.getLevel(), cpu.getBlockPos());
        h.assertTrue(network(h, new BlockPos(1, 1, 1)).fluids().computeInventory().get(WATER) == 4_000,
                "breaking the processor pours the water back");
        // a water capsule inserted from the terminal goes into the fluid storage
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        TerminalMenu menu = terminal(h, new BlockPos(1, 1, 0), player);
        // A 700 mB water capsule. An empty carried stack afterwards means it was taken whole,
        // giving 4000 + 700 = 4700.
        menu.setCarried(VirtualKeys.capsule(VirtualKeys.fluid(WATER), 700));
        menu.handleAction(player, GridMenu.Action.INSERT_CARRIED, null);
        h.assertTrue(menu.getCarried().isEmpty()
                && network(h, new BlockPos(1, 1, 1)).fluids().computeInventory().get(WATER) == 4_700,
                "the capsule poured 700 mB into the network");
        h.succeed();
    }

    // --- stock sensor and production controller ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void stockSensorAndControllerCountFluids(GameTestHelper h) {
        fluidNetworkWithWater(h, 5_000);
        // level emitter in item mode watching bucket items: none in storage -> off
        h.setBlock(new BlockPos(1, 1, 2), NexusBlocks.LEVEL_EMITTER.get());
        LevelEmitterBlockEntity sensor =
                Tests.be(h, new BlockPos(1, 1, 2));
        sensor.item().setItem(0, new ItemStack(Items.WATER_BUCKET));
        // The threshold is 4000, so the 5000 mB counted later in contents mode is enough to turn
        // the output on.
        sensor.setThreshold(4_000);
        // production controller with a water bucket, keep 1000
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.PRODUCTION_CONTROLLER.get());
        ProductionControllerBlockEntity controller = Tests.be(h, new BlockPos(1, 1, 0));
        controller.items().setItem(0, new ItemStack(Items.WATER_BUCKET));
        // Rule in slot 0 with a keep amount of 1000.
        controller.setRule(0, 1_000, 2_000);
        // Both devices start in item mode. Contents mode is switched on at tick 30, and the check
        // runs at tick 80, which leaves 50 ticks for them to refresh within the 100-tick timeout.
        h.runAfterDelay(30, () -> {
            h.assertTrue(sensor.lastAmount() == 0,
                    "item mode: no water BUCKETS in the network");
            h.assertTrue(controller.status(0)
                    != ProductionControllerBlockEntity.Status.OK,
                    "item mode: rule not satisfied");
            // contents mode: both fluid-aware -> count the 5000 mB of water
            sensor.toggleContents();
            controller.toggleContents();
        });
        h.runAfterDelay(80, () -> {
            h.assertTrue(sensor.lastAmount() == 5_000,
                    "contents mode: the sensor counts 5000 mB of water, got " + sensor.lastAmount());
            h.assertTrue(h.getBlockState(new BlockPos(1, 1, 2))
                    .getValue(BlockStateProperties.POWERED),
                    "5000 >= 4000: redstone on");
            h.assertTrue(controller.status(0)
                    == ProductionControllerBlockEntity.Status.OK,
                    "contents mode: 5000 mB >= 1000 mB, status " + controller.status(0));
            h.succeed();
        });
    }

    // --- colors ---

    @GameTest(template = "empty")
    public static void coloredCablesKeepNetworksApart(GameTestHelper h) {
        for (int x = 0; x <= 4; x++) {
            h.setBlock(new BlockPos(x, 1, 0), NexusBlocks.CABLE.get());
        }
        ServerLevel level = h.getLevel(); // recolor takes absolute positions via helper.absolutePos
        // Compared with ==, so "same" means the very same Network object.
        BiFunction<Integer, Integer, Boolean> same =
                (a, b) -> network(h, new BlockPos(a, 1, 0)) == network(h, new BlockPos(b, 1, 0));
        // a red cable between neutral ones: still one network from end to end
        CableBlock.recolor(level, h.absolutePos(new BlockPos(2, 1, 0)), CableColor.RED);
        h.assertTrue(same.apply(0, 4), "a red cable between two neutral cables keeps one network");
        // blue next to red: the network splits
        CableBlock.recolor(level, h.absolutePos(new BlockPos(1, 1, 0)), CableColor.BLUE);
        h.assertTrue(!same.apply(0, 4), "blue next to red: two networks");
        // The blue cable's east arm toward red must also be gone from the block state.
        h.assertTrue(!h.getBlockState(new BlockPos(1, 1, 0)).getValue(PipeBlock.EAST),
                "and no arm between blue and red");
        // a device links to a cable of any color
        h.setBlock(new BlockPos(3, 2, 0), NexusBlocks.DRIVE.get());
        // The drive sits on top of the cable at x=3 and must join that cable's network.
        h.assertTrue(network(h, new BlockPos(3, 2, 0)) == network(h, new BlockPos(3, 1, 0)),
                "devices link with any colour");
        // washed back to neutral: one network again
        CableBlock.recolor(level, h.absolutePos(new BlockPos(1, 1, 0)), CableColor.NONE);
        h.assertTrue(same.apply(0, 4), "washed back to neutral: one network again");
        h.succeed();
    }

    // --- stock monitor ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void stockMonitorShowsTheAmount(GameTestHelper h) {
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 37));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        // 1) an item monitor watching diamonds
        StockMonitorLogic monitor = part(h, new BlockPos(3, 1, 0),
                PartType.STOCK_MONITOR, Direction.NORTH).monitor;
        // The second argument is the contents flag. With false, the monitor counts diamond items.
        monitor.watch(new ItemStack(Items.DIAMOND), false);
        // 2) a fluid monitor watching the water contents, in mB
        fluidDrive(h, new BlockPos(2, 1, 1));
        // The stock monitor should show these 6500 mB in contents mode.
        network(h, new BlockPos(2, 1, 1)).fluids().insert(WATER, 6_500, false);
        StockMonitorLogic water = part(h, new BlockPos(2, 2, 1),
                PartType.STOCK_MONITOR, Direction.NORTH).monitor;
        // With contents on, a water bucket is read as water in mB, not as bucket items.
        water.watch(new ItemStack(Items.WATER_BUCKET), true); // isContents
        h.succeedWhen(() -> {
            h.assertTrue(monitor.amount() == 37,
                    "the monitor shows 37 diamonds, shows " + monitor.amount());
            h.assertTrue(water.contents() && water.amount() == 6_500,
                    "Shift with a water bucket: 6500 mB of water, shows " + water.amount());
        });
    }

    // --- parts ---

    /** Chest west, cable in the middle with the Part on the west face, storage east. */
    private static CableBlockEntity.Part cardSetup(GameTestHelper h, PartType type,
                                                   boolean withStorage, ItemStack... chestItems) {
        // With no chest items the chest is left empty, as the exporter test needs.
        chest(h, new BlockPos(0, 1, 0), chestItems);
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = Tests.be(h, new BlockPos(1, 1, 0));
        // The part faces west toward the chest at x=0. The optional drive at x=2 is the network
        // storage.
        cable.addPart(Direction.WEST, type);
        if (withStorage) {
            h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.DRIVE.get());
            DriveBlockEntity drive = Tests.be(h, new BlockPos(2, 1, 0));
            drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        }
        return cable.part(Direction.WEST);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void inverterCardImportsEverythingButTheFilter(GameTestHelper h) {
        CableBlockEntity.Part part = cardSetup(h, PartType.IMPORTER, true,
                new ItemStack(Items.DIRT, 10), new ItemStack(Items.DIAMOND, 3));
        // A diamond in the filter combined with the inverter card means everything except diamonds
        // is imported.
        part.transfer.filter().container().setItem(0, new ItemStack(Items.DIAMOND)); // filter: diamond
        part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.INVERTER_CARD.get()));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        h.succeedWhen(() -> {
            h.assertTrue(count(chest, Items.DIRT) == 0, "all dirt imported");
            h.assertTrue(count(chest, Items.DIAMOND) == 3, "diamonds (in the filter) stay");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fuzzyCardExportsDamagedTools(GameTestHelper h) {
        CableBlockEntity.Part part = cardSetup(h, PartType.EXPORTER, true);
        // a damaged sword in stock; the filter holds a new one
        ItemStack worn = new ItemStack(Items.IRON_SWORD);
        // ItemKey.of keeps the damage, so the stored sword differs from the undamaged one placed
        // in the filter.
        worn.setDamageValue(100);
        network(h, new BlockPos(1, 1, 0)).storage().insert(ItemKey.of(worn), 1, false);
        part.transfer.filter().container().setItem(0, new ItemStack(Items.IRON_SWORD));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        h.runAfterDelay(30, () -> {
            h.assertTrue(count(chest, Items.IRON_SWORD) == 0,
                    "without the Fuzzy Card a new sword in the filter does not match the worn one");
            // The card goes in at tick 30, after the check that nothing was exported. The next
            // check at tick 70 gives the exporter time to move the sword.
            part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.FUZZY_CARD.get()));
        });
        h.runAfterDelay(70, () -> {
            // The chest started empty, so the exported sword lands in slot 0 and must still carry
            // damage 100.
            h.assertTrue(count(chest, Items.IRON_SWORD) == 1
                            && chest.getItem(0).getDamageValue() == 100,
                    "with it, the worn sword is exported");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void voidCardNeverClogs(GameTestHelper h) {
        // only a chest to the west, no storage to the east: nowhere to go
        CableBlockEntity.Part part =
                cardSetup(h, PartType.IMPORTER, false, new ItemStack(Items.COBBLESTONE, 64));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        h.runAfterDelay(30, () -> {
            h.assertTrue(count(chest, Items.COBBLESTONE) == 64,
                    "nowhere to put it: the items stay");
            // With the void card in place, items with nowhere to go are deleted. The chest must be
            // empty by tick 80.
            part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.VOID_CARD.get()));
        });
        h.runAfterDelay(80, () -> {
            h.assertTrue(count(chest, Items.COBBLESTONE) == 0,
                    "Void Card: the excess is deleted, the farm never clogs");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void redstoneCardWaitsForSignal(GameTestHelper h) {
        CableBlockEntity.Part part = cardSetup(h, PartType.IMPORTER, true,
                new ItemStack(Items.SAND, 16));
        part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.REDSTONE_CARD.get()));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        h.runAfterDelay(30, () -> {
            h.assertTrue(count(chest, Items.SAND) == 16, "no signal: nothing moves");
            // The redstone block sits directly above the cable at x=1, the cable that carries the
            // part.
            h.setBlock(new BlockPos(1, 2, 0), Blocks.REDSTONE_BLOCK); // on top of the cable: powers it
        });
        h.runAfterDelay(90, () -> {
            h.assertTrue(count(chest, Items.SAND) == 0, "with redstone it works");
            h.succeed();
        });
    }

    // --- substitution card at the Assembler ---

    /** A chest crafting pattern, with or without substitution. */
    private static ItemStack chestCard(boolean substitutes) {
        List<EncodedPattern.Entry> in = new ArrayList<>();
        // All nine grid slots except the centre slot 4, giving eight planks in a ring, which is
        // the vanilla chest recipe shape.
        for (int slot : new int[]{0, 1, 2, 3, 5, 6, 7, 8}) {
            in.add(new EncodedPattern.Entry(slot, ItemKey.of(Items.OAK_PLANKS), 1));
        }
        ItemStack stack = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        // false marks a crafting pattern, unlike the processing patterns built with pattern(true,
        // ...). The last argument turns substitution on or off.
        stack.set(NexusComponents.ENCODED_PATTERN.get(), new EncodedPattern(false, in,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.CHEST), 1)),
                substitutes));
        return stack;
    }

    private static ChestBlockEntity substituteSetup(GameTestHelper h, boolean substitutes,
                                                    ItemStack... planks) {
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), planks);
        // The bus pulls the planks out of the chest so the Assembler's job can draw them from the
        // network.
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST); // pull the planks into the network
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        // The crafting processor sits on the cable at x=2 so jobs submitted for the Assembler's
        // pattern can run.
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        AssemblerBlockEntity assembler =
                Tests.be(h, new BlockPos(3, 1, 0));
        assembler.patterns().setStackInSlot(0, chestCard(substitutes));
        return chest;
    }
}
