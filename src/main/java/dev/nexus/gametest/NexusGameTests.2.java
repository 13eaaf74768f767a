package dev.nexus.gametest;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.InterfaceBlockEntity;
import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.core.bus.TransferLogic;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.wireless.WirelessAccess;
import dev.nexus.dev.DemoBuilder;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;

/** Server-side game tests. */
public final class NexusGameTests {

    // ------------------------------------------------------- storage bus -----

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void importBusPullsFilteredItems(GameTestHelper h) {
        ChestBlockEntity source = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.COBBLESTONE, 10), new ItemStack(Items.DIRT, 5));
        TransferLogic bus = part(h, new BlockPos(1, 1, 0), PartType.IMPORTER, Direction.WEST).transfer;
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 2));
        // The three cables at x=2 join the importer's column to the store's, so both sit on one
        // network.
        chestWithBus(h, new BlockPos(0, 1, 2), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        // Only filter slot 0 is set. Dirt must stay in the source: 5 in the source and 0 in the
        // store.
        bus.filter().container().setItem(0, new ItemStack(Items.COBBLESTONE));
        h.succeedWhen(() -> {
            h.assertTrue(count(store, Items.COBBLESTONE) == 10, "cobblestone imported");
            h.assertTrue(count(source, Items.DIRT) == 5 && count(store, Items.DIRT) == 0, "dirt not in filter: stays");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void exportBusPushesFilteredItems(GameTestHelper h) {
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.GOLD_INGOT, 20), new ItemStack(Items.APPLE, 3));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        TransferLogic bus = part(h, new BlockPos(1, 1, 1), PartType.EXPORTER, Direction.WEST).transfer;
        ChestBlockEntity target = chest(h, new BlockPos(0, 1, 1));
        bus.filter().container().setItem(0, new ItemStack(Items.GOLD_INGOT));
        h.succeedWhen(() -> {
            h.assertTrue(count(target, Items.GOLD_INGOT) == 20 && count(store, Items.GOLD_INGOT) == 0, "gold exported");
            h.assertTrue(count(target, Items.APPLE) == 0, "apples not exported");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void interfaceBridgesOtherMods(GameTestHelper h) {
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 30));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.INTERFACE.get());
        InterfaceBlockEntity iface = (InterfaceBlockEntity) Tests.be(h, new BlockPos(2, 1, 0));
        // external side: a pipe dumps items in
        ItemStack rest = iface.external().insertItem(0, new ItemStack(Items.EMERALD, 7), false);
        // Checked at once, outside succeedWhen, because the insert must reach the network chest
        // within the same call.
        h.assertTrue(rest.isEmpty() && count(store, Items.EMERALD) == 7, "pipe insertion lands in the network");
        // export feature: keep 5 diamonds stocked
        iface.config().setItem(0, new ItemStack(Items.DIAMOND, 5));
        h.succeedWhen(() -> {
            h.assertTrue(iface.external().getStackInSlot(0).getCount() == 5, "keeps 5 diamonds in stock");
            h.assertTrue(count(store, Items.DIAMOND) == 25, "taken from the network");
        });
    }

    // --------------------------------------------------------- crafting ------

    /** A plain furnace behind a machine feeder: its recipes are used without any patterns. */
    @GameTest(template = "empty", timeoutTicks = 1200)
    public static void smartProviderRunsFurnaceWithoutPatterns(GameTestHelper h) {
        // 3 sand and 4 coal give 3 glass. A vanilla furnace takes 200 ticks per smelt, so 600
        // ticks, well inside the 1200-tick timeout.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 3), new ItemStack(Items.COAL, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        part(h, new BlockPos(3, 1, 0), PartType.MACHINE_FEEDER, Direction.EAST);
        // The furnace sits east of the feeder part, which faces EAST from x=3.
        h.setBlock(new BlockPos(4, 1, 0), Blocks.FURNACE);

        Network n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "furnace recipes recognised without patterns");
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.GLASS), 3, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "glass job starts: " + result);
        h.succeedWhen(() -> {
            h.assertTrue(count(store, Items.GLASS) == 3, "3 glass back without any hopper, has " + count(store, Items.GLASS));
            CraftingProcessorBlockEntity cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    /**
     * The Iron Furnaces case: skipped when the mod is absent; otherwise the
     * furnace is configured through its placeConfig method and fed by a
     * machine feeder part on the neighbouring cable.
     */
    @GameTest(template = "empty", timeoutTicks = 1200)
    public static void feederRecognisesModdedFurnace(GameTestHelper h) {
        // Without the mod the test passes at once and returns before any modded block is looked
        // up.
        if (!ModList.get().isLoaded("ironfurnaces")) {
            h.succeed(); // mod not present: nothing to prove
            return;
        }
        Block ironFurnace = BuiltInRegistries.BLOCK
                .getValue(Identifier.fromNamespaceAndPath("ironfurnaces", "iron_furnace"));
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 3), new ItemStack(Items.COAL, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        // the furnace sits next to a plain cable; the feeder part is attached to it below
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(4, 1, 0), ironFurnace);
        // configure the furnace through its own placeConfig method, looked up reflectively
        BlockEntity furnace = Tests.be(h, new BlockPos(4, 1, 0));
        try {
            // getMethod finds only public methods, and placeConfig is called with no arguments; a
            // missing method, access failure or exception thrown inside all arrive as
            // ReflectiveOperationException and fail the test here.
            furnace.getClass().getMethod("placeConfig").invoke(furnace);
        } catch (ReflectiveOperationException e) {
            h.assertTrue(false, "placeConfig: " + e);
            return;
        }

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // The part is attached only after the furnace is placed and configured, so
        // autoPatternCount is read with the furnace already beside it. Adding it earlier would
        // change what this count is checked against.
        h.assertTrue(cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder part attached");
        MachineFeederLogic feeder = cable.part(Direction.EAST).feeder;
        // More than 10 is required, so a feeder that picked up only one or two recipes still
        // fails.
        h.assertTrue(feeder.autoPatternCount() > 10, "Iron Furnace recipes recognised: " + feeder.autoPatternCount());

        Network n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "glass craftable through the Iron Furnace");
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.GLASS), 3, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "glass job starts: " + result);
        h.succeedWhen(() -> {
            // the furnace's slots are included in the message for diagnosis
            Container inv = (Container) furnace;
            h.assertTrue(count(store, Items.GLASS) == 3,
                    "3 glass back from the Iron Furnace, has " + count(store, Items.GLASS)
                            + " furnace=" + inv.getItem(0) + "/" + inv.getItem(1) + "/" + inv.getItem(2));
            // fuel came from the network's coal
            h.assertTrue(count(store, Items.COAL) < 4, "fuelled with the network's coal");
            CraftingProcessorBlockEntity cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    /**
     * This only plans. Nothing is crafted, so no processor is placed and the test succeeds right
     * after the assertion.
     */
    @GameTest(template = "empty")
    public static void plannerPicksTheRecipeThatWorks(GameTestHelper h) {
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.BIRCH_PLANKS, 2));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // sticks from oak (missing) or birch (stocked): the plan must choose
        // birch and use both birch planks
        assembler.patterns().setStackInSlot(0, sticksPattern());
        ItemKey birch = ItemKey.of(Items.BIRCH_PLANKS);
        // Two birch planks, in slots 0 and 3, give 4 sticks. One craft covers the request for 4
        // sticks, so exactly 2 birch planks are used.
        assembler.patterns().setStackInSlot(1, pattern(false,
                List.of(new EncodedPattern.Entry(0, birch, 1), new EncodedPattern.Entry(3, birch, 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STICK), 4))));
        CraftingPlan plan = network(h, new BlockPos(2, 1, 0)).crafting().plan(ItemKey.of(Items.STICK), 4);
        h.assertTrue(plan.success() && plan.used().get(birch) == 2L, "uses the birch recipe because oak is missing");
        h.succeed();
    }

    // ------------------------------------------------------- inventory part --

    @GameTest(template = "empty")
    public static void inventoryConnectorPartJoinsChest(GameTestHelper h) {
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.IRON_INGOT, 12));
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        h.assertTrue(cable.addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR), "part attaches");
        // The face already holds a part, so a second addPart there must return false.
        h.assertTrue(!cable.addPart(Direction.WEST, PartType.IMPORTER), "one part per face");

        Network n = network(h, new BlockPos(2, 1, 0));
        // the chest's items are seen without any contact but the part
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)) == 12, "chest joined through the part");
        // insertion reaches the chest
        h.assertTrue(n.storage().insert(ItemKey.of(Items.GOLD_INGOT), 5, false) == 5 && count(chest, Items.GOLD_INGOT) == 5, "insert through part");
        // removing the part disconnects the chest
        ItemStack removed = cable.removePart(Direction.WEST, h.getLevel());
        h.assertTrue(removed.is(NexusItems.INVENTORY_CONNECTOR.get()), "removing gives the item back");
        // The network is fetched again instead of reusing n, so the check reads whatever network
        // holds the cable after the removal.
        h.assertTrue(network(h, new BlockPos(2, 1, 0)).storage().computeInventory().isEmpty(), "chest left the network");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void importerPartPullsIntoNetwork(GameTestHelper h) {
        ChestBlockEntity source = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 50));
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 2));
        // Cables at z=0..2 link the importer at z=0, facing the source chest, to the connector at
        // z=2, facing the store.
        for (int z = 0; z <= 2; z++) h.setBlock(new BlockPos(1, 1, z), NexusBlocks.CABLE.get());
        CableBlockEntity a = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        CableBlockEntity b = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 2));
        a.addPart(Direction.WEST, PartType.IMPORTER);
        b.addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR);
        h.succeedWhen(() -> h.assertTrue(count(store, Items.SAND) == 50 && count(source, Items.SAND) == 0, "sand moved by the importer part"));
    }

    @GameTest(template = "empty")
    public static void breakingCableDropsPartsOnce(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        cable.addPart(Direction.NORTH, PartType.EXPORTER);
        cable.part(Direction.NORTH).transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.SPEED_CARD.get()));
        // Replacing the cable with air breaks it. The drops are counted in a box inflated by 2
        // around its absolute position.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.AIR);
        int exporters = 0, cards = 0;
        for (ItemEntity e : h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(h.absolutePos(new BlockPos(1, 1, 1))).inflate(2))) {
            if (e.getItem().is(NexusItems.EXPORTER.get())) exporters += e.getItem().getCount();
            if (e.getItem().is(NexusItems.SPEED_CARD.get())) cards += e.getItem().getCount();
        }
        // The speed card inside the part's upgrade slot must drop too, and neither item may drop
        // twice.
        h.assertTrue(exporters == 1 && cards == 1, "dropped exactly one exporter and one card: " + exporters + "/" + cards);
        h.succeed();
    }

    // ------------------------------------------------------- automation ------

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void productionControllerKeepsStock(GameTestHelper h) {
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.OAK_LOG, 8));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.PRODUCTION_CONTROLLER.get());
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        assembler.patterns().setStackInSlot(0, planksPattern());
        ProductionControllerBlockEntity controller = (ProductionControllerBlockEntity) Tests.be(h, new BlockPos(2, 1, 2));
        controller.items().setItem(0, new ItemStack(Items.OAK_PLANKS));
        // The store starts with no planks and must end at exactly 16. 16 planks cost 4 of the 8
        // logs, leaving 4.
        controller.setRule(0, 8, 16);
        h.succeedWhen(() -> {
            h.assertTrue(count(store, Items.OAK_PLANKS) == 16, "stock brought up to 16 planks, has " + count(store, Items.OAK_PLANKS));
            h.assertTrue(count(store, Items.OAK_LOG) == 4, "4 logs used");
        });
    }

    /**
     * Speed depends only on the card count, so no network is built.
     */
    @GameTest(template = "empty")
    public static void speedCardsAccelerateAssembler(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.ASSEMBLER.get());
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        h.assertTrue(assembler.craftTicks() == 4, "base speed");
        for (int i = 0; i < 3; i++) assembler.upgrades().setStackInSlot(i, new ItemStack(NexusItems.SPEED_CARD.get()));
        // Base 4 ticks per craft, and 3 cards bring it down to 1.
        h.assertTrue(assembler.craftTicks() == 1, "3 cards: one craft per tick");
        h.succeed();
    }

    // ------- demo network: DemoBuilder's build, end to end -----------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void demoCommandBuildsWorkingNetwork(GameTestHelper h) {
        // DemoBuilder works in absolute positions. Every offset below must match its layout, or
        // these checks look at the wrong blocks.
        BlockPos base = h.absolutePos(new BlockPos(4, 2, 0));
        DemoBuilder.build(h.getLevel(), base);
        // the network: storage chests and a smart furnace
        var n = NetworkManager.get(h.getLevel()).getNetwork(base.offset(0, 0, 4));
        h.assertTrue(n != null, "demo network exists");
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.OAK_LOG)) > 0, "demo chests are in the network");
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "smart furnace recognised in the demo");
        // the power blocks: panels, advanced panel and the liquid generator
        ServerLevel level = h.getLevel();
        h.assertTrue(level.getBlockState(base.offset(4, 1, 4)).is(NexusBlocks.SOLAR_PANEL.get())
                && level.getBlockState(base.offset(5, 1, 4)).is(NexusBlocks.ADVANCED_SOLAR_PANEL.get())
                && level.getBlockState(base.offset(2, 1, 4)).is(NexusBlocks.LIQUID_GENERATOR.get()),
                "solar panels and the liquid generator on the cable");
        // new materials are stocked, and the drive holds a fuzzy filtered cell
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(NexusItems.FLUXITE_INGOT.get())) == 32L,
                "new materials in the network");
        DriveBlockEntity drive = (DriveBlockEntity) level.getBlockEntity(base.offset(2, 0, 5));
        // The fuzzy filtered cell must be in drive slot 3.
        h.assertTrue(StorageCellItem.filterOf(drive.cells().getStackInSlot(3)).fuzzy(),
                "a filtered cell with a Fuzzy Card");
        h.succeed();
    }

    // ---------------- wireless access: range by antenna -------------------

    @GameTest(template = "empty")
    public static void antennaExtendsWirelessRange(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.ANTENNA.get());
        GlobalPos link = GlobalPos.of(
                h.getLevel().dimension(), h.absolutePos(new BlockPos(1, 1, 1)));
        // A survival mock player, placed 500 blocks east of the linked cable.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        BlockPos far = h.absolutePos(new BlockPos(1, 1, 1)).east(500);
        player.setPos(far.getX(), far.getY(), far.getZ());
        AntennaBlockEntity antenna = (AntennaBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
        // an unamplified antenna does not reach 500 blocks
        h.assertTrue(WirelessAccess.reach(player, link) == null, "500 blocks away: out of range");
        // four amplifiers raise it to 576: 500 comes into reach
        for (int i = 0; i < 4; i++) antenna.upgrades().setStackInSlot(i, new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
        // 4 amplifiers give 576. 500 is inside that range and was outside the unamplified one.
        h.assertTrue(antenna.range() == 576, "4 amplifiers = 576 blocks");
        h.assertTrue(WirelessAccess.reach(player, link) != null, "amplified antenna reaches 500 blocks");
        // the quantum module lifts the limit entirely, however far away
        for (int i = 0; i < 4; i++) antenna.upgrades().setStackInSlot(i, ItemStack.EMPTY);
        antenna.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));
        // Another 100,000 blocks further east, far past any amplified range.
        player.setPos(far.getX() + 100_000, far.getY(), far.getZ());
        h.assertTrue(WirelessAccess.reach(player, link) != null, "quantum module: unlimited range");
        // only one quantum module per antenna
        h.assertTrue(!antenna.upgrades().isItemValid(1, new ItemStack(NexusItems.QUANTUM_MODULE.get())), "only one quantum module");
        h.succeed();
    }

}
