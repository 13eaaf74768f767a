package dev.nexus.gametest;
import dev.nexus.block.LevelEmitterBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.cell.FluidCellItem;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.part.FacadeItem;
import dev.nexus.part.FacadeRecipe;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each game test builds its setup in the "empty" template at relative positions and asserts
 * through the network that the blocks form.
 */
public final class NexusGameTests {

    @GameTest(template = "empty")
    public static void facadeDisguisesWholeCable(GameTestHelper h) {
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.EMERALD, 3));
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        cable.addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR);

        h.assertTrue(cable.setFacade(Blocks.STONE_BRICKS), "facade applied");
        // A second setFacade returns false while a facade is on; the first facade stays.
        h.assertTrue(!cable.setFacade(Blocks.OAK_PLANKS), "one facade per cable");

        // the cable's hitbox is the whole block now
        VoxelShape shape = h.getBlockState(new BlockPos(1, 1, 0))
                .getShape(h.getLevel(), h.absolutePos(new BlockPos(1, 1, 0)));
        // Only the X and Y sizes are checked; a full cube has 1.0 on both.
        h.assertTrue(shape.bounds().getXsize() == 1.0 && shape.bounds().getYsize() == 1.0,
                "full block shape when disguised");

        // the network still works inside
        h.assertTrue(network(h, new BlockPos(2, 1, 0)).storage().computeInventory()
                .get(ItemKey.of(Items.EMERALD)) == 3L, "network still works inside");

        // the crafting recipe
        FacadeRecipe recipe = new FacadeRecipe();
        CraftingInput input = CraftingInput.of(2, 1,
                List.of(new ItemStack(NexusItems.BLANK_FACADE.get()), new ItemStack(Items.OAK_LEAVES)));
        h.assertTrue(recipe.matches(input, h.getLevel()), "blank facade + leaves makes a leaves facade");
        ItemStack out = recipe.assemble(input);
        h.assertTrue(out.getCount() == 1 && FacadeItem.blockOf(out) == Blocks.OAK_LEAVES,
                "1 leaves facade");
        // blocks with a block entity cannot become facades
        CraftingInput chestInput = CraftingInput.of(2, 1,
                List.of(new ItemStack(NexusItems.BLANK_FACADE.get()), new ItemStack(Items.CHEST)));
        // A block that carries a block entity is rejected as a facade source.
        h.assertTrue(!recipe.matches(chestInput, h.getLevel()), "chests (block entities) are not facades");
        // removing the facade gives it back
        h.assertTrue(FacadeItem.blockOf(cable.removeFacade()) == Blocks.STONE_BRICKS,
                "facade comes back");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void levelEmitterFollowsStock(GameTestHelper h) {
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 10));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.LEVEL_EMITTER.get());
        LevelEmitterBlockEntity emitter = (LevelEmitterBlockEntity) Tests.be(h, new BlockPos(2, 1, 0));
        emitter.item().setItem(0, new ItemStack(Items.DIAMOND));
        // Diamonds are matched by item only, so the one-diamond stack sets the kind, not an
        // amount. With 10 stored and a threshold of 5, the emitter must turn powered.
        emitter.setThreshold(5);

        // 10 diamonds in the network, threshold 5: lit
        h.succeedWhen(() -> h.assertTrue(
                h.getBlockState(new BlockPos(2, 1, 0)).getValue(LevelEmitterBlock.POWERED),
                "10 diamonds >= 5: powered"));
    }

    // --- blocking provider ---------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void blockingModeWaitsForMachine(GameTestHelper h) {
        // provider -> cable -> machine (a chest standing in), network has no storage:
        // the input items live inside the machine until it crafts.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        MachineFeederLogic provider = part(h, new BlockPos(2, 1, 1), PartType.MACHINE_FEEDER,
                Direction.EAST).feeder;
        ChestBlockEntity machine = chest(h, new BlockPos(3, 1, 1));
        provider.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.COBBLESTONE), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
        // The busy check after the push relies on this single toggle turning blocking mode on.
        provider.toggleBlocking();
        dev.nexus.core.crafting.PatternDetails details = provider.getPatterns().get(0);

        h.assertTrue(!provider.isBusy(), "idle before push");
        h.assertTrue(provider.pushPattern(details,
                new dev.nexus.core.crafting.JobRef(net.minecraft.core.BlockPos.ZERO, java.util.UUID.randomUUID())), "push");
        h.assertTrue(provider.isBusy(), "blocked while the machine still holds the input");

        // the machine "crafts": empties
        machine.clearContent();
        h.succeedWhen(() -> h.assertTrue(!provider.isBusy(), "free again once the machine used it"));
    }

    // --- mekanism integration -------------------------------------------------

    @GameTest(template = "empty")
    public static void mekanismMachinesRecognisedWhenInstalled(GameTestHelper h) {
        // Without Mekanism loaded the test passes at once, so the suite runs with or without the
        // mod.
        if (!net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
            h.succeed();
            return;
        }
        // Looking the block up by registry name needs no Mekanism classes at compile time.
        net.minecraft.world.level.block.Block chamber = net.minecraft.core.registries
                .BuiltInRegistries.BLOCK.getValue(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath(
                                "mekanism", "enrichment_chamber"));
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        MachineFeederLogic provider = part(h, new BlockPos(2, 1, 1), PartType.MACHINE_FEEDER,
                Direction.EAST).feeder;
        h.setBlock(new BlockPos(3, 1, 1), chamber);
        // More than ten recognised recipes shows the chamber's recipe list was read, not just one
        // entry.
        h.assertTrue(provider.autoPatternCount() > 10,
                "enrichment recipes recognised: " + provider.autoPatternCount());

        Network n = network(h, new BlockPos(1, 1, 1));
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.DIAMOND)),
                "diamond (from compressed diamond... or ore) craftable via Mekanism");
        h.succeed();
    }

    // ---- fluids ------------------------------------------------------------

    private static final FluidKey WATER = FluidKey.of(Fluids.WATER);

    private static final FluidKey LAVA = FluidKey.of(Fluids.LAVA);

    /**
     * This places a drive with a basic fluid cell in slot 0, so the network gets fluid storage and
     * no item storage.
     */
    private static DriveBlockEntity fluidDrive(GameTestHelper h, BlockPos pos) {
        h.setBlock(pos, NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = (DriveBlockEntity) Tests.be(h, pos);
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.FLUID_CELLS.get(CellTier.BASIC).get()));
        return drive;
    }

    /**
     * This places a cable with one part on the given face, facing whatever sits on that side.
     */
    private static CableBlockEntity cableWithPart(GameTestHelper h, BlockPos pos,
            Direction face, PartType type) {
        h.setBlock(pos, NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, pos);
        cable.addPart(face, type);
        return cable;
    }

    @GameTest(template = "empty")
    public static void fluidCellStoresFluids(GameTestHelper h) {
        DriveBlockEntity drive = fluidDrive(h, new BlockPos(1, 1, 1));
        Network n = network(h, new BlockPos(1, 1, 1));

        // Fluid amounts are in mB, with 1,000 mB to a bucket.
        h.assertTrue(n.fluids().insert(WATER, 10_000L, false) == 10_000L, "10 buckets of water stored");
        h.assertTrue(n.fluids().insert(LAVA, 2_000L, false) == 2_000L, "lava stored");
        h.assertTrue(n.fluids().extract(WATER, 3_000L, false) == 3_000L, "3 buckets taken");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 7_000L
                        && n.fluids().computeInventory().get(LAVA) == 2_000L,
                "amounts kept");
        // the cell only takes what fits: capacity enforced
        long capacity = ((FluidCellItem) NexusItems.FLUID_CELLS.get(CellTier.BASIC).get())
                .capacity();
        // After 10,000 water in, 2,000 lava in and 3,000 water out, the cell holds 9,000 mB, so an
        // insert of a full capacity can only place capacity - 9,000.
        long room = capacity - 9_000L;
        h.assertTrue(n.fluids().insert(WATER, capacity, false) == room,
                "cell never goes over capacity");
        // the tooltip summary follows the contents
        NexusComponents.CellSummary summary = drive.cells().getStackInSlot(0).get(NexusComponents.CELL_SUMMARY.get());
        // The cell is now exactly full (7,000 water + 2,000 lava + room), so the summary's item
        // count equals capacity and it counts two fluid types.
        h.assertTrue(summary != null && summary.items() == capacity && summary.types() == 2,
                "cell tooltip summary updated");
        // the item side stays apart: stone does not enter a fluid cell
        h.assertTrue(n.storage().insert(ItemKey.of(Items.STONE), 1, false) == 0L,
                "a fluid cell does not take items");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void fluidConnectorJoinsTank(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0),
                Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        cableWithPart(h, new BlockPos(1, 1, 0), Direction.WEST, PartType.FLUID_CONNECTOR);
        Network n = network(h, new BlockPos(1, 1, 0));

        // A cauldron at level 3 is full, and the connector reports it as one bucket, 1,000 mB.
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_000L,
                "the cauldron's bucket shows in the network");
        h.assertTrue(n.fluids().extract(WATER, 1_000L, false) == 1_000L, "taken through the connector");
        // Draining the whole bucket turns the water cauldron back into an empty cauldron.
        h.assertBlockPresent(Blocks.CAULDRON, new BlockPos(0, 1, 0));
        // and it fills back the same way
        h.assertTrue(n.fluids().insert(LAVA, 1_000L, false) == 1_000L, "filled through the connector");
        // Inserting lava into the empty cauldron turns it into a lava cauldron, so a cauldron
        // takes any fluid once empty.
        h.assertBlockPresent(Blocks.LAVA_CAULDRON, new BlockPos(0, 1, 0));
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fluidImporterDrainsIntoCell(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0), Blocks.LAVA_CAULDRON);
        cableWithPart(h, new BlockPos(1, 1, 0), Direction.WEST, PartType.FLUID_IMPORTER);
        fluidDrive(h, new BlockPos(2, 1, 0));

        h.succeedWhen(() -> {
            // The importer works on ticks, so this check is retried until the cauldron is empty or
            // the 100-tick timeout runs out.
            h.assertBlockPresent(Blocks.CAULDRON, new BlockPos(0, 1, 0));
            h.assertTrue(network(h, new BlockPos(2, 1, 0)).fluids().computeInventory()
                    .get(LAVA) == 1_000L, "lava moved into the cell");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fluidExporterFillsFilteredFluid(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0), Blocks.CAULDRON);
        CableBlockEntity cable = cableWithPart(h, new BlockPos(1, 1, 0), Direction.WEST,
                PartType.FLUID_EXPORTER);
        fluidDrive(h, new BlockPos(2, 1, 0));
        Network n = network(h, new BlockPos(2, 1, 0));
        n.fluids().insert(WATER, 4_000L, false);
        n.fluids().insert(LAVA, 4_000L, false);
        // the filter only knows lava
        cable.part(Direction.WEST).fluidTransfer.filter().container()
                .setItem(0, new ItemStack(Items.LAVA_BUCKET));

        h.succeedWhen(() -> {
            h.assertBlockPresent(Blocks.LAVA_CAULDRON, new BlockPos(0, 1, 0));
            FluidCounter inv = network(h, new BlockPos(2, 1, 0)).fluids().computeInventory();
            // A cauldron holds one bucket, so exactly 1,000 lava leaves (4,000 to 3,000), and the
            // filter keeps all 4,000 water in place.
            h.assertTrue(inv.get(LAVA) == 3_000L && inv.get(WATER) == 4_000L,
                    "exactly one bucket of the filtered fluid left");
        });
    }

    // ---- fluid tab ---------------------------------------------------------

    private static TerminalMenu terminalOnFluidTab(GameTestHelper h, Player[] out) {
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Clearing the inventory means countItem only sees buckets this test fills.
        player.getInventory().clearContent();
        // The one-element array passes the mock player back alongside the menu.
        out[0] = player;
        // The terminal at (2,1,1) sits next to the drive the callers place at (1,1,1).
        TerminalMenu menu = terminal(h, new BlockPos(2, 1, 1), player);
        // Tab buttons are numbered from 100 up by TerminalTab ordinal; reordering the enum changes
        // which button picks which tab.
        menu.clickMenuButton(player, 100 + TerminalTab.FLUIDS.ordinal());
        h.assertTrue(menu.tab() == TerminalTab.FLUIDS, "fluid tab selected");
        return menu;
    }

    @GameTest(template = "empty")
    public static void fluidTabFillsAndEmptiesBuckets(GameTestHelper h) {
        fluidDrive(h, new BlockPos(1, 1, 1));
        Player[] players = new Player[1];
        TerminalMenu menu = terminalOnFluidTab(h, players);
        Player player = players[0];
        Network n = network(h, new BlockPos(1, 1, 1));
        n.fluids().insert(WATER, 2_500L, false);

        // fill: one bucket off a stack of three, onto the cursor
        menu.setCarried(new ItemStack(Items.BUCKET, 3));
        // With a stack of three empties on the cursor, only one is filled, and the full bucket
        // goes to the inventory because the cursor still holds the other two.
        menu.handleFluidAction(player, GridMenu.FluidAction.FILL, WATER);
        h.assertTrue(menu.getCarried().is(Items.BUCKET) && menu.getCarried().getCount() == 2,
                "one bucket of the stack was used");
        h.assertTrue(player.getInventory().countItem(Items.WATER_BUCKET) == 1,
                "the filled bucket went to the inventory");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_500L,
                "exactly 1000 mB left the network");

        // single bucket in the hand gets filled in place
        menu.setCarried(new ItemStack(Items.BUCKET));
        menu.handleFluidAction(player, GridMenu.FluidAction.FILL, WATER);
        h.assertTrue(menu.getCarried().is(Items.WATER_BUCKET),
                "single bucket filled on the cursor");
        // and a full bucket clicked again empties back into the network
        menu.handleFluidAction(player, GridMenu.FluidAction.FILL, WATER);
        h.assertTrue(menu.getCarried().is(Items.BUCKET), "a full bucket clicked again is emptied back");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_500L, "fill+empty is lossless");

        // not a whole bucket stored: nothing moves
        n.fluids().extract(WATER, 1_000L, false);
        menu.setCarried(new ItemStack(Items.BUCKET));
        menu.handleFluidAction(player, GridMenu.FluidAction.FILL, WATER);
        h.assertTrue(menu.getCarried().is(Items.BUCKET)
                        && n.fluids().computeInventory().get(WATER) == 500L,
                "500 mB cannot fill a bucket: nothing moves");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void fluidTabTakesBucketFromNetwork(GameTestHelper h) {
        // an item drive in the same network supplies the buckets
        h.setBlock(new BlockPos(0, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity items = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 1, 1));
        // An item cell lets the same network store the empty buckets that TAKE_BUCKET draws from.
        items.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        fluidDrive(h, new BlockPos(1, 1, 1));
        Player[] players = new Player[1];
        TerminalMenu menu = terminalOnFluidTab(h, players);
        Player player = players[0];
        Network n = network(h, new BlockPos(1, 1, 1));
        n.fluids().insert(LAVA, 3_000L, false);

        // no empty bucket in the network: nothing happens
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET, LAVA);
        // With lava but no empty bucket stored, nothing is taken and all 3,000 mB stays.
        h.assertTrue(menu.getCarried().isEmpty() && n.fluids().computeInventory().get(LAVA) == 3_000L,
                "no empty bucket in the network: nothing happens");

        // with a bucket in the network, empty hand + click = a full bucket
        n.storage().insert(ItemKey.of(Items.BUCKET), 2, false);
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET, LAVA);
        h.assertTrue(menu.getCarried().is(Items.LAVA_BUCKET),
                "empty hand + click = a lava bucket on the cursor");
        // One of the two stored buckets and 1,000 mB of lava are used.
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.BUCKET)) == 1L
                        && n.fluids().computeInventory().get(LAVA) == 2_000L,
                "used one bucket and 1000 mB");

        // shift: straight to the inventory
        menu.setCarried(ItemStack.EMPTY);
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET_TO_INVENTORY, LAVA);
        h.assertTrue(player.getInventory().countItem(Items.LAVA_BUCKET) == 1
                        && menu.getCarried().isEmpty(),
                "shift: straight to the inventory");
        // The shift variant used the second bucket, so none are left.
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.BUCKET)) == 0L,
                "both buckets used");

        // nothing to take, nothing to fill: safe no-op
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET, WATER);
        h.assertTrue(menu.getCarried().isEmpty(), "no water and no bucket: nothing");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void terminalTabsShareOneBlock(GameTestHelper h) {
        fluidDrive(h, new BlockPos(1, 1, 1));
        Player[] players = new Player[1];
        TerminalMenu menu = terminalOnFluidTab(h, players);
        Player player = players[0];
        // the crafting-only slots are hidden while the fluid tab is open
        h.assertTrue(!menu.slots.get(0).isActive(), "crafting slots hidden on the fluid tab");
        // the pattern tab shows the encoder
        menu.clickMenuButton(player, 100 + TerminalTab.PATTERNS.ordinal());
        h.assertTrue(menu.slots.get(10).isActive() && !menu.slots.get(9).isActive(),
                "pattern tab shows the encoder only");
        // From one oak log, the encoder's output slot must show oak planks.
        menu.setGhosts(false, List.of(new ItemStack(Items.OAK_LOG)), List.of());
        h.assertTrue(menu.slots.get(19).getItem().is(Items.OAK_PLANKS),
                "encoder computes the crafting output");
        menu.patterns().setItem(0, new ItemStack(NexusItems.BLANK_PATTERN.get(), 2));
        // Button 2 encodes one of the two blank patterns into patterns slot 1, leaving one blank
        // in slot 0.
        menu.clickMenuButton(player, 2);
        h.assertTrue(menu.patterns().getItem(1).is(NexusItems.ENCODED_PATTERN.get())
                        && menu.patterns().getItem(0).getCount() == 1,
                "pattern encoded from the tab");
        menu.clickMenuButton(player, 100 + TerminalTab.CRAFTING.ordinal());
        h.assertTrue(menu.slots.get(9).isActive(), "back to crafting");
        // Items sit in the terminal's other tabs; it has no plain items tab.
        h.assertTrue(!menu.tabs().contains(TerminalTab.ITEMS),
                "terminal has no plain items tab");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void fluidConnectorUsesMekanismTank(GameTestHelper h) {
        if (!net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
            h.succeed();
            return;
        }
        net.minecraft.world.level.block.Block tank = net.minecraft.core.registries
                .BuiltInRegistries.BLOCK.getValue(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath(
                                "mekanism", "basic_fluid_tank"));
        h.setBlock(new BlockPos(0, 1, 0), tank);
        cableWithPart(h, new BlockPos(1, 1, 0), Direction.WEST, PartType.FLUID_CONNECTOR);
        Network n = network(h, new BlockPos(1, 1, 0));

        // Only the tank is attached here, with no drive, so the network must see exactly one fluid
        // storage.
        h.assertTrue(n.fluids().storageCount() == 1, "Mekanism tank exposed as fluid storage");
        h.assertTrue(n.fluids().insert(WATER, 5_000L, false) == 5_000L,
                "5 buckets into the Mekanism tank");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 5_000L, "visible in the network");
        // a Mekanism tank is a single-fluid tank: lava does not follow
        h.assertTrue(n.fluids().insert(LAVA, 1_000L, false) == 0L,
                "a single-fluid tank refuses a second fluid");
        h.assertTrue(n.fluids().extract(WATER, 2_000L, false) == 2_000L, "taken back out");
        h.succeed();
    }
}
