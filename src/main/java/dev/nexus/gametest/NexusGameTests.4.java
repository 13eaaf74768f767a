package dev.nexus.gametest;

import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.bridge.BridgeGuard;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.cell.FluidCellItem;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.transfer.Caps;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.integration.ae2.Ae2Compat;
import dev.nexus.menu.ProcessorMenu;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

public final class NexusGameTests {

    /**
     * Every recipe a machine feeder recognises starts switched on; turning one
     * off hides it from autocrafting. The off list is saved with the block and
     * a recipe can be switched back on.
     */
    @GameTest(template = "empty")
    public static void providerRecipesCanBeSwitchedOff(GameTestHelper h) {
        // Both helpers get the same position, so the chest holding the 3 sand is the one the bus
        // is attached to.
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 3));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), (Block) NexusBlocks.CABLE.get());
        MachineFeederLogic provider = part(h, new BlockPos(3, 1, 0), PartType.MACHINE_FEEDER, Direction.EAST).feeder;
        h.setBlock(new BlockPos(4, 1, 0), Blocks.FURNACE);

        Network n = network(h, new BlockPos(2, 1, 0));

        // More than 10 recipes are required so that the feeder is known to have recognised the
        // furnace's recipes, not just a handful.
        int total = provider.allAutoPatterns().size();
        h.assertTrue(total > 10 && provider.enabledAutoCount() == total,
                "all recognised recipes start switched on: " + total);

        // Switch off the glass recipes.
        List<String> glass = new ArrayList<>();
        for (PatternDetails d : provider.allAutoPatterns()) {
            // Several recipes can produce glass, so every one of them is collected and switched
            // off together.
            if (d.primaryOutput().equals(ItemKey.of(Items.GLASS))) {
                glass.add(MachineFeederLogic.autoId(d));
            }
        }
        // Glass must be craftable before the switch-off, or the later "not craftable" check would
        // pass without proving anything.
        h.assertTrue(!glass.isEmpty() && n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                "glass craftable at first");

        provider.setAutoEnabled(glass, false);
        // The enabled count drops by exactly the number of glass ids, so no other recipe was
        // touched.
        h.assertTrue(provider.enabledAutoCount() == total - glass.size(),
                "only the glass recipes went off");
        h.assertTrue(!n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                "switched-off recipe is not used by autocrafting");
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.IRON_INGOT)),
                "the other recipes still work");

        // It is saved with the block.
        CompoundTag tag = new CompoundTag();
        // The tag is taken while glass is off, so it holds the off list.
        provider.save(tag, h.getLevel().registryAccess());
        // Re-enabling before the load makes the load, not the earlier switch-off, responsible for
        // glass going off again.
        provider.setAutoEnabled(glass, true);
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "switched back on");
        provider.load(tag, h.getLevel().registryAccess());
        // After the load the pattern cache is invalidated explicitly; the load alone is not relied
        // on to refresh what autocrafting sees.
        n.crafting().invalidatePatterns();
        h.assertTrue(!n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                "the off list is saved with the block");

        // Unknown entries are ignored quietly.
        provider.setAutoEnabled(List.of("minecraft:not_a_recipe*1,>x"), false);
        h.assertTrue(provider.enabledAutoCount() == total - glass.size(), "unknown ids are ignored");
        h.succeed();
    }

    // ---- Crafting Processor: running jobs + saving them ----

    /** The basic processor runs one job at a time. The second one must wait. */
    @GameTest(template = "empty")
    public static void basicProcessorRunsOneJob(GameTestHelper h) {
        // A one-element array lets craftingSetup hand the chest back, and lets the succeedWhen
        // lambdas read it.
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 8);
        Network n = network(h, new BlockPos(2, 1, 0));

        // The same 4-plank request is sent twice; with one job slot the second has to fail rather
        // than queue.
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Started, "first job starts");
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Failed, "tier 1: no room for a second job");
        h.succeed();
    }

    /** The advanced processor runs 4 jobs at once, and all of them save and load. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void advancedProcessorRunsFourJobs(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 8);
        // This replaces the processor that craftingSetup puts at this position, so the advanced
        // one is the only processor.
        h.setBlock(new BlockPos(2, 1, 1), (Block) NexusBlocks.CRAFTING_PROCESSOR_ADVANCED.get());
        Network n = network(h, new BlockPos(2, 1, 0));

        // Four jobs fill all four slots; the fifth at 131 must fail.
        for (int i = 0; i < 4; i++) {
            h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                    null) instanceof CraftingService.SubmitResult.Started, "job " + (i + 1) + " starts");
        }
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Failed, "the 5th waits for a free slot");

        CraftingProcessorBlockEntity cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
        h.assertTrue(cpu.jobs().size() == 4 && n.crafting().jobSummaries().size() == 4, "4 jobs listed");
        ProcessorMenu menu = new ProcessorMenu(1,
                h.makeMockPlayer(GameType.SURVIVAL).getInventory(), cpu);
        h.assertTrue(menu.used() == 4 && menu.capacity() == 4, "processor screen shows 4/4");

        // They must all survive a reload.
        CompoundTag tag = cpu.saveWithoutMetadata(h.getLevel().registryAccess());
        cpu.loadWithComponents(NbtBridge.input(tag, h.getLevel().registryAccess()));
        h.assertTrue(cpu.jobs().size() == 4, "all 4 jobs survive save/load");

        h.succeedWhen(() -> {
            // Each job turns 1 log into 4 planks: 4 jobs give 16 planks and use 4 of the 8 logs,
            // leaving 4.
            h.assertTrue(count(c[0], Items.OAK_PLANKS) == 16,
                    "4 jobs x 4 planks delivered, has " + count(c[0], Items.OAK_PLANKS));
            h.assertTrue(count(c[0], Items.OAK_LOG) == 4, "exactly 4 logs used");
            h.assertTrue(cpu.isIdle(), "all jobs finished");
        });
    }

    /**
     * A saved job whose recipe no longer exists (a mod was removed) must not be
     * dropped: the ingredients went into it and would be lost. It has to give
     * them back and cancel itself.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void jobFromRemovedModReturnsItems(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 8);
        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingProcessorBlockEntity cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));

        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Started, "job starts");
        h.setBlock(new BlockPos(3, 1, 0), Blocks.AIR);
        // The chest started with 8 logs, so 7 shows the job is holding 1 log.
        h.assertTrue(count(c[0], Items.OAK_LOG) == 7,
                "the job took 1 log, chest has " + count(c[0], Items.OAK_LOG));

        // Simulate the removed mod: the saved job now points at nothing.
        CompoundTag tag = cpu.saveWithoutMetadata(h.getLevel().registryAccess());
        // The job compound is edited inside the saved tag itself, so the changed target is what
        // the load reads back.
        CompoundTag job = tag.getListOrEmpty("jobs").getCompoundOrEmpty(0);
        // After this the target names nothing in any registry.
        job.putString("target", "removedmod:gone");
        cpu.loadWithComponents(NbtBridge.input(tag, h.getLevel().registryAccess()));
        // The unresolvable job must still be loaded; dropping it would lose the log it holds.
        h.assertTrue(cpu.jobs().size() == 1, "the damaged job is kept, not dropped");

        h.succeedWhen(() -> {
            // 7 plus the 1 log handed back gives the original 8.
            h.assertTrue(count(c[0], Items.OAK_LOG) == 8,
                    "the log came back, chest has " + count(c[0], Items.OAK_LOG));
            h.assertTrue(cpu.isIdle(), "the damaged job cancelled itself");
        });
    }

    /** Jobs go to the processor with the most free slots. */
    @GameTest(template = "empty")
    public static void jobsGoToTheFreestProcessor(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 8);
        // The elite processor sits next to the basic one from craftingSetup, so both are
        // candidates for the job.
        h.setBlock(new BlockPos(2, 1, 2), (Block) NexusBlocks.CRAFTING_PROCESSOR_ELITE.get());
        Network n = network(h, new BlockPos(2, 1, 0));

        n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L, null);
        CraftingProcessorBlockEntity basic = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
        CraftingProcessorBlockEntity elite = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 2));
        // Elite has 16 free slots against the basic one's 1, so the single job must land on elite.
        h.assertTrue(elite.jobs().size() == 1 && basic.isIdle(),
                "the elite processor (16 slots) takes the job first");
        h.assertTrue(elite.tier().jobs == 16, "elite = 16 jobs");
        h.succeed();
    }

    // ---- Router controller + AE2 interop ----

    private static boolean ae2() {
        // Every AE2 test passes immediately when AE2 is not loaded.
        return ModList.get().isLoaded("ae2");
    }

    private static Block block(String id) {
        // AE2 blocks and items are found by registry id, so this file uses none of AE2's own
        // types.
        return (Block) BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }

    private static ItemStack item(String id) {
        return new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
    }

    /**
     * The router shows the whole NEXUS network to anything that reads an item
     * handler, here a hopper, which pulls items out of it.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void routerExposesNetworkToAnyMod(GameTestHelper h) {
        // Drive <-> router, hopper under the router.
        h.setBlock(new BlockPos(0, 2, 1), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity d = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 2, 1));
        d.cells().setStackInSlot(0, new ItemStack((ItemLike) NexusItems.CELLS.get(CellTier.BASIC).get()));
        h.setBlock(new BlockPos(1, 2, 1), (Block) NexusBlocks.ROUTER_CONTROLLER.get());

        Network n = network(h, new BlockPos(1, 2, 1));
        n.storage().insert(ItemKey.of(Items.DIAMOND), 10L, false);

        RouterControllerBlockEntity r = (RouterControllerBlockEntity) Tests.be(h, new BlockPos(1, 2, 1));
        IItemHandler handler = r.exposure().itemHandler;
        // One slot holds the only stored item type (10 diamonds), and one extra empty slot takes
        // inserts.
        h.assertTrue(handler.getSlots() == 2
                && handler.getStackInSlot(0).is(Items.DIAMOND)
                && handler.getStackInSlot(0).getCount() == 10, "one slot per item type + one empty slot");

        // Insert through the router.
        h.assertTrue(handler.insertItem(1, new ItemStack(Items.GOLD_INGOT, 5), false).isEmpty(),
                "insert through the router");
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.GOLD_INGOT)) == 5L, "gold reached the network");

        // Inside a BridgeGuard scope the router shows nothing => no capability loops.
        h.assertTrue((Boolean) BridgeGuard.run(
                () -> handler.getSlots() == 1 && handler.getStackInSlot(0).isEmpty()),
                "inside a bridge call the router shows nothing (no loops)");

        // A hopper under the router pulls items out of the network.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.HOPPER);
        h.succeedWhen(() -> {
            HopperBlockEntity hopper = (HopperBlockEntity) (Object) Tests.be(h, new BlockPos(1, 1, 1));
            int got = 0;
            for (int i = 0; i < hopper.getContainerSize(); i++) got += hopper.getItem(i).getCount();
            long left = n.storage().computeInventory().get(ItemKey.of(Items.DIAMOND))
                    + n.storage().computeInventory().get(ItemKey.of(Items.GOLD_INGOT));
            // At least 3 items are required so that the hopper is known to have really pulled.
            h.assertTrue(got >= 3, "hopper pulled items from the network, has " + got);
            // There were 10 diamonds and 5 gold, so hopper contents plus what is left in the
            // network must always total 15.
            h.assertTrue(got + left == 15L, "nothing created or lost: " + got + " + " + left);
        });
    }

    /**
     * AE2's own storage cells go into the NEXUS Drive and are used as network
     * storage, same as a NEXUS cell, and they come back out with their contents.
     */
    @GameTest(template = "empty")
    public static void ae2CellsWorkInTheNexusDrive(GameTestHelper h) {
        if (!ae2()) {
            h.succeed();
            return;
        }
        h.setBlock(new BlockPos(1, 1, 1), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = (DriveBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));

        ItemStack itemCell = item("ae2:item_storage_cell_1k");
        ItemStack fluidCell = item("ae2:fluid_storage_cell_1k");
        h.assertTrue(DriveBlockEntity.isCell(itemCell) && DriveBlockEntity.isCell(fluidCell),
                "AE2 cells accepted by the Drive");

        drive.cells().setStackInSlot(0, itemCell);
        drive.cells().setStackInSlot(1, fluidCell);
        Network n = network(h, new BlockPos(1, 1, 1));

        // The AE2 cells join the NEXUS network as storage.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 100L, false) == 100L,
                "100 iron into the AE2 item cell");
        FluidKey water = FluidKey.of(Fluids.WATER);
        h.assertTrue(n.fluids().insert(water, 5000L, false) == 5000L, "5 buckets into the AE2 fluid cell");
        // 100 iron in, 30 out: 70 stay in the AE2 cell.
        h.assertTrue(n.storage().extract(ItemKey.of(Items.IRON_INGOT), 30L, false) == 30L, "extract from the AE2 cell");

        // And they leave again: the cells come out of the Drive and keep their contents.
        ItemStack moved = drive.cells().extractItem(0, 1, false);
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)) == 0L,
                "cell removed: its items left the network");

        h.setBlock(new BlockPos(1, 1, 3), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity other = (DriveBlockEntity) Tests.be(h, new BlockPos(1, 1, 3));
        // The same cell in a new, separate drive must report its 70 iron again.
        other.cells().setStackInSlot(0, moved);
        h.assertTrue(network(h, new BlockPos(1, 1, 3)).storage().computeInventory()
                .get(ItemKey.of(Items.IRON_INGOT)) == 70L, "70 iron still inside the AE2 cell");
        // The fluid cell stayed in slot 1 of the first drive, so the first network still has its
        // 5000.
        h.assertTrue(n.fluids().computeInventory().get(water) == 5000L, "fluid cell still holds 5 buckets");
        h.succeed();
    }

    /**
     * An AE2 network and the NEXUS network on the same router are seen as one.
     * NEXUS reads the AE2 cells' contents; AE2 reads the NEXUS network. Items are
     * counted once on each side.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void routerLinksNexusAndAe2(GameTestHelper h) {
        if (!ae2()) {
            h.succeed();
            return;
        }
        // A NEXUS network of its own behind its own router.
        h.setBlock(new BlockPos(0, 1, 1), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity nexusDrive = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 1, 1));
        nexusDrive.cells().setStackInSlot(0, new ItemStack((ItemLike) NexusItems.CELLS.get(CellTier.BASIC).get()));
        h.setBlock(new BlockPos(1, 1, 1), (Block) NexusBlocks.ROUTER_CONTROLLER.get());
        Network n = network(h, new BlockPos(0, 1, 1));
        // The 7 emeralds live only in the NEXUS cell; the AE2 side must see them through the
        // router.
        n.storage().insert(ItemKey.of(Items.EMERALD), 7L, false);

        // An AE2 item cell holding 30 iron, filled in a second NEXUS drive and
        // taken out again.
        h.setBlock(new BlockPos(0, 1, 4), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity temp = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 1, 4));
        temp.cells().setStackInSlot(0, item("ae2:item_storage_cell_1k"));
        network(h, new BlockPos(0, 1, 4)).storage().insert(ItemKey.of(Items.IRON_INGOT), 30L, false);
        ItemStack cell = temp.cells().extractItem(0, 1, false);

        // An AE2 network next to the router: a Drive and an energy cell to power it.
        h.setBlock(new BlockPos(2, 1, 1), block("ae2:drive"));
        h.setBlock(new BlockPos(3, 1, 1), block("ae2:creative_energy_cell"));
        // A null result means the AE2 drive exposes no item handler, and the assertion fails.
        IItemHandler ae2Drive = Caps.items(h.getLevel(), h.absolutePos(new BlockPos(2, 1, 1)), null);
        h.assertTrue(ae2Drive != null && ae2Drive.insertItem(0, cell, false).isEmpty(), "cell inserted into the AE2 drive");

        RouterControllerBlockEntity r = (RouterControllerBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        h.succeedWhen(() -> {
            Network net = network(h, new BlockPos(0, 1, 1));
            KeyCounterView inv = new KeyCounterView(net.storage().computeInventory());
            // Exactly 30 and 7 mean no stock is counted twice through the router link in either
            // direction.
            h.assertTrue(inv.get(Items.IRON_INGOT) == 30L,
                    "NEXUS sees the 30 iron of the AE2 network, sees " + inv.get(Items.IRON_INGOT));
            h.assertTrue(inv.get(Items.EMERALD) == 7L,
                    "NEXUS emeralds counted once, sees " + inv.get(Items.EMERALD));

            // AE2 reads the same shared stock once.
            long ae2Emeralds = Ae2Compat.ae2Amount(r, new ItemStack(Items.EMERALD));
            long ae2Iron = Ae2Compat.ae2Amount(r, new ItemStack(Items.IRON_INGOT));
            h.assertTrue(ae2Emeralds == 7L,
                    "AE2 sees the 7 NEXUS emeralds once, sees " + ae2Emeralds);
            h.assertTrue(ae2Iron == 30L,
                    "AE2 iron counted once, sees " + ae2Iron);

            // NEXUS takes iron out of the AE2 network; AE2 sees the new count.
            h.assertTrue(net.storage().extract(ItemKey.of(Items.IRON_INGOT), 10L, false) == 10L,
                    "NEXUS takes 10 iron out of the AE2 network");
            // 30 minus the 10 NEXUS took leaves 20 on the AE2 side.
            h.assertTrue(Ae2Compat.ae2Amount(r, new ItemStack(Items.IRON_INGOT)) == 20L, "AE2 now has 20");
        });
    }

    /** Reads item amounts from a key counter. */
    private record KeyCounterView(KeyCounter c) {
        long get(Item item) {
            return c.get(ItemKey.of(item));
        }
    }

    /**
     * A simulated insert never promises more than the real insert stores: a
     * cell that already holds the item is offered it only once.
     */
    @GameTest(template = "empty")
    public static void simulatedInsertNeverOverPromises(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity d = (DriveBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        d.cells().setStackInSlot(0, new ItemStack((ItemLike) NexusItems.CELLS.get(CellTier.BASIC).get()));
        d.cells().setStackInSlot(1, new ItemStack((ItemLike) NexusItems.FLUID_CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 1));

        // Put 100 cobblestone into the item cell.
        n.storage().insert(ItemKey.of(Items.COBBLESTONE), 100L, false);
        // The free space is the basic cell's capacity minus the 100 cobblestone already stored.
        long room = CellTier.BASIC.capacity() - 100L;

        // The oversized request is capped at the free space; an item that were offered once per
        // matching cell would be promised twice.
        long sim = n.storage().insert(ItemKey.of(Items.COBBLESTONE), 1_000_000L, true);
        h.assertTrue(sim == room, "a cell that already holds the item is offered it once: " + sim + " != " + room);
        // The real insert must store exactly what the simulation promised.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.COBBLESTONE), 1_000_000L, false) == room,
                "real insert matches the simulation");

        FluidKey water = FluidKey.of(Fluids.WATER);
        long cap = ((FluidCellItem) NexusItems.FLUID_CELLS.get(CellTier.BASIC).get()).capacity();
        n.fluids().insert(water, 1000L, false);
        // With 1000 water already stored, the simulated fill must be capped at capacity minus
        // 1000.
        h.assertTrue(n.fluids().insert(water, 100_000_000L, true) == cap - 1000L, "same for fluids");
        h.succeed();
    }
}
