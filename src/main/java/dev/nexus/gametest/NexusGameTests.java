package dev.nexus.gametest;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.core.bus.StorageBusLogic;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class NexusGameTests {

    private NexusGameTests() {}

    // ============================================================ helpers

    /** Places a cable and attaches a part, returning its part state. */
    static CableBlockEntity.Part part(GameTestHelper h, BlockPos pos, PartType type, Direction face) {
        h.setBlock(pos, NexusBlocks.CABLE.get());
        CableBlockEntity cable = Tests.be(h, pos);
        cable.addPart(face, type);
        return cable.part(face);
    }

    /** Opens a terminal at {@code pos} connected by a panel facing north. */
    static TerminalMenu terminal(GameTestHelper h, BlockPos pos, Player player) {
        var panel = part(h, pos, PartType.TERMINAL_PANEL, Direction.NORTH);
        return TerminalMenu.panel(
                1, player.getInventory(), Tests.be(h, pos), Direction.NORTH, panel.terminal);
    }

    private static ChestBlockEntity chest(GameTestHelper h, BlockPos pos, ItemStack... items) {
        h.setBlock(pos, Blocks.CHEST);
        ChestBlockEntity chest = Tests.be(h, pos);
        // Items fill slots from 0 in the order given; more items than chest slots would overflow
        // the container.
        for (int i = 0; i < items.length; i++) chest.setItem(i, items[i]);
        return chest;
    }

    /** The network that includes a given cable position. */
    private static Network network(GameTestHelper h, BlockPos anyMember) {
        // Test positions are relative to the structure; the network manager works in world
        // positions, so the position is converted first.
        Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(anyMember));
        if (n == null) throw new IllegalStateException("no network at " + anyMember);
        return n;
    }

    private static int count(ChestBlockEntity chest, Item item) {
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(item)) total += chest.getItem(i).getCount();
        }
        return total;
    }

    /**
     * processing is false for grid recipes the assembler crafts and true for patterns handed to a
     * machine through a feeder.
     */
    private static ItemStack pattern(boolean processing,
                                     List<EncodedPattern.Entry> in, List<EncodedPattern.Entry> out) {
        ItemStack stack = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        stack.set(NexusComponents.ENCODED_PATTERN.get(),
                new EncodedPattern(processing, in, out));
        return stack;
    }

    private static ItemStack planksPattern() {
        return pattern(false,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_LOG), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_PLANKS), 4)));
    }

    /** 2 planks in slots 0 and 3, one above the other -> 4 sticks. */
    private static ItemStack sticksPattern() {
        ItemKey planks = ItemKey.of(Items.OAK_PLANKS);
        return pattern(false,
                List.of(new EncodedPattern.Entry(0, planks, 1),
                        new EncodedPattern.Entry(3, planks, 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STICK), 4)));
    }

    /**
     * The bus cable goes on the side of the chest opposite busToChest, with the part facing back
     * toward the chest; WEST puts the bus at x + 1.
     */
    private static StorageBusLogic chestWithBus(GameTestHelper h, BlockPos chestPos, Direction busToChest) {
        return part(h, chestPos.relative(busToChest.getOpposite()),
                PartType.INVENTORY_CONNECTOR, busToChest).storage;
    }

    // ============================================================ storage

    @GameTest(template = "empty")
    public static void storageBusReadsAndWritesChest(GameTestHelper h) {
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 10));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());

        Network n = network(h, new BlockPos(2, 1, 0));
        ItemKey diamond = ItemKey.of(Items.DIAMOND);
        h.assertTrue(n.storage().computeInventory().get(diamond) == 10L,
                "network should see 10 diamonds");

        // 70 exceeds one stack, so the chest splits it over two slots; count() sums all slots for
        // this reason.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 70L, false) == 70L,
                "insert 70 iron");
        h.assertTrue(n.storage().extract(diamond, 3L, false) == 3L, "extract 3 diamonds");
        h.assertTrue(count(chest, Items.DIAMOND) == 7 && count(chest, Items.IRON_INGOT) == 70,
                "chest contents");
        // Simulated extraction is capped by the stock left after the 3 taken above: 10 - 3 = 7.
        h.assertTrue(n.storage().extract(diamond, 100L, true) == 7L,
                "simulate never exceeds stock");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void wornToolsKeepTheirDurability(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));

        ServerPlayer player = h.makeMockServerPlayerInLevel();
        TerminalMenu menu = terminal(h, new BlockPos(1, 1, 0), player);

        ItemStack worn = new ItemStack(Items.DIAMOND_PICKAXE);
        worn.setDamageValue(900);
        menu.setCarried(worn.copy());
        menu.handleAction(player, GridMenu.Action.INSERT_CARRIED, null);

        menu.setCarried(new ItemStack(Items.DIAMOND_PICKAXE));
        menu.handleAction(player, GridMenu.Action.INSERT_CARRIED, null);
        // The second insert only goes in as a separate key if the damage value is part of the key;
        // both carried stacks must be accepted.
        h.assertTrue(menu.getCarried().isEmpty(), "both pickaxes went in");

        // The durability has to survive the cell's save and load: remove and re-add the cell.
        ItemStack cell = drive.cells().getStackInSlot(0).copy();
        drive.cells().setStackInSlot(0, ItemStack.EMPTY);
        drive.cells().setStackInSlot(0, cell);

        KeyCounter inv = network(h, new BlockPos(1, 1, 1)).storage().computeInventory();
        // Two different damage values: a key ignoring them would merge both into one entry.
        ItemKey wornKey = null;
        int pickaxes = 0;
        for (ItemKey key : inv.keys()) {
            if (!key.displayStack().is(Items.DIAMOND_PICKAXE)) continue;
            pickaxes++;
            if (key.displayStack().getDamageValue() == 900) wornKey = key;
        }
        h.assertTrue(pickaxes == 2, "the worn and the new pickaxe are two entries: " + pickaxes);
        h.assertTrue(wornKey != null, "the worn pickaxe still has 900 damage in the network");

        // And it comes out still worn, not fully repaired.
        menu.handleAction(player, GridMenu.Action.MOVE_TO_INVENTORY, wornKey);
        int found = -1;
        for (ItemStack s : player.getInventory().getNonEquipmentItems()) {
            if (s.is(Items.DIAMOND_PICKAXE)) found = s.getDamageValue();
        }
        h.assertTrue(found == 900, "the pickaxe taken out has the same durability: damage " + found);
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void driveCellStoresItems(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));

        Network n = network(h, new BlockPos(1, 1, 1));
        ItemKey cobble = ItemKey.of(Items.COBBLESTONE);
        // 5000 is used as an amount larger than a basic cell holds; the check below holds only
        // while the capacity is at most 5000.
        long inserted = n.storage().insert(cobble, 5000L, false);
        h.assertTrue(inserted == CellTier.BASIC.capacity(),
                "cell caps at capacity");
        h.assertTrue(n.storage().computeInventory().get(cobble) == CellTier.BASIC.capacity(),
                "cell content visible");
        var summary = drive.cells().getStackInSlot(0)
                .get(NexusComponents.CELL_SUMMARY.get());
        h.assertTrue(summary != null && summary.items() == CellTier.BASIC.capacity(),
                "summary updated on the item");

        // Needs a basic cell capacity of at least 96.
        h.assertTrue(n.storage().extract(cobble, 96L, false) == 96L, "extract from cell");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void priorityDecidesWhereItemsGo(GameTestHelper h) {
        ChestBlockEntity low = chest(h, new BlockPos(0, 1, 0));
        ChestBlockEntity high = chest(h, new BlockPos(0, 1, 2));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        StorageBusLogic highBus = chestWithBus(h, new BlockPos(0, 1, 2), Direction.WEST);
        // Cables at x = 2 join the two buses at (1, 1, 0) and (1, 1, 2) into one network.
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        // The bus on the low chest keeps its default priority; 10 has to be above that default for
        // all 20 ingots to go high.
        highBus.setPriority(10);

        Network n = network(h, new BlockPos(2, 1, 1));
        n.storage().insert(ItemKey.of(Items.GOLD_INGOT), 20L, false);
        h.assertTrue(count(high, Items.GOLD_INGOT) == 20 && count(low, Items.GOLD_INGOT) == 0,
                "higher priority receives first");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void networkSplitsWhenCableBreaks(GameTestHelper h) {
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.EMERALD, 5));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());

        h.assertTrue(network(h, new BlockPos(3, 1, 0)).storage().computeInventory()
                .get(ItemKey.of(Items.EMERALD)) == 5L, "connected");

        h.setBlock(new BlockPos(2, 1, 0), Blocks.AIR);
        // The cable left at (3, 1, 0) still forms a network of its own; network() throws if a lone
        // cable has none.
        h.assertTrue(network(h, new BlockPos(3, 1, 0)).storage().computeInventory().isEmpty(),
                "disconnected side sees nothing");
        h.succeed();
    }

    // ============================================================ crafting

    /** Network with a chest behind a bus, an assembler holding the planks and sticks patterns,
     *  and a crafting processor. {@code chestOut[0]} receives the chest. */
    private static void craftingSetup(GameTestHelper h, ChestBlockEntity[] chestOut, int logs) {
        // The chest is handed back through chestOut because the method has no return value; tests
        // read it from index 0.
        chestOut[0] = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.OAK_LOG, logs));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());           // cable
        // The assembler touches the cable at (2, 1, 0), and so does the processor placed at (2, 1,
        // 1).
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());       // assembler
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());

        AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(3, 1, 0));
        assembler.patterns().setStackInSlot(0, planksPattern());
        assembler.patterns().setStackInSlot(1, sticksPattern());
    }

    @GameTest(template = "empty")
    public static void plannerResolvesIntermediates(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 1);

        // One log: 8 sticks need 1 planks craft + 2 stick crafts.
        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingPlan ok = n.crafting().plan(ItemKey.of(Items.STICK), 8L);
        h.assertTrue(ok.success(), "8 sticks from 1 log should plan");
        h.assertTrue(ok.used().get(ItemKey.of(Items.OAK_LOG)) == 1L, "uses exactly one log");
        h.assertTrue(ok.totalCrafts() == 3L, "1 planks craft + 2 stick crafts");

        // 64 sticks need 32 planks = 8 logs: only 1 present.
        CraftingPlan missing = n.crafting().plan(ItemKey.of(Items.STICK), 64L);
        h.assertTrue(!missing.success() && missing.missing().get(ItemKey.of(Items.OAK_LOG)) == 7L,
                "64 sticks = 32 planks = 8 logs: 7 missing");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void autocraftsSticksEndToEnd(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 2);

        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.STICK), 8L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started,
                "job should start: " + result);
        // Checked straight after submit, before any tick runs: the one log the job needs is taken
        // out of storage when the job starts, not when the processor gets to it.
        h.assertTrue(count(c[0], Items.OAK_LOG) == 1, "inputs left storage into the job");

        // Polled every tick until all three hold or the 200-tick timeout ends the test.
        h.succeedWhen(() -> {
            h.assertTrue(count(c[0], Items.STICK) == 8, "8 sticks delivered");
            // With 2 logs in the chest, one log must stay; a second log used here would mean the
            // plan over-requested.
            h.assertTrue(count(c[0], Items.OAK_LOG) == 1, "only one log consumed");
            CraftingProcessorBlockEntity cpu = Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    @GameTest(template = "empty")
    public static void failedPlanExtractsNothing(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 3);

        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingService.SubmitResult result =
                n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 400L, null);
        // 400 planks at 4 per log need 100 logs against the 3 in the chest.
        h.assertTrue(!(result instanceof CraftingService.SubmitResult.Started),
                "400 planks need 100 logs: must not start");
        // A refused plan must leave storage exactly as it was: all 3 logs stay.
        h.assertTrue(count(c[0], Items.OAK_LOG) == 3, "nothing extracted on a failed plan");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cancelReturnsEverything(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 2);

        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.STICK), 8L, null);
        // Cancelling in the same tick as the submit means the scheduler may have done nothing,
        // some, or all of the crafts; the check below accepts any of these.
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started started
                        && ((CraftingProcessorBlockEntity) n.crafting().processors().get(0)).cancel(started.jobId()),
                "job starts and can be cancelled");

        h.succeedWhen(() -> {
            CraftingProcessorBlockEntity cpu = Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor idle after cancel");
            // Whatever the scheduler managed before the cancel, nothing may go missing.
            int logs = count(c[0], Items.OAK_LOG);
            int planks = count(c[0], Items.OAK_PLANKS);
            int sticks = count(c[0], Items.STICK);
            // Counts everything in plank units: 1 log = 4 planks and 2 sticks come from 1 plank,
            // so the 2 starting logs are worth 8. A finished job leaves 1 log + 8 sticks = 4 + 0 +
            // 4 = 8, and a job cancelled at any stage must still reach 8.
            h.assertTrue(logs * 4 + planks + sticks / 2 >= 8,
                    "no items lost: logs=" + logs + " planks=" + planks + " sticks=" + sticks);
        });
    }

    /**
     * Each smelt takes 200 ticks in a plain furnace, so 2 stone need at least 400 ticks before
     * delivery can finish.
     */
    @GameTest(template = "empty", timeoutTicks = 600)
    public static void processingPatternUsesFurnace(GameTestHelper h) {
        ChestBlockEntity storage = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.COBBLESTONE, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        for (int z = 0; z <= 4; z++) h.setBlock(new BlockPos(2, 1, z), NexusBlocks.CABLE.get());
        // Touches the cable at (2, 1, 1), so the processor joins the network.
        h.setBlock(new BlockPos(3, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());

        // The feeder sits on a raised cable above the furnace, facing down into it; a hopper
        // below the furnace carries its output south.
        h.setBlock(new BlockPos(2, 2, 3), NexusBlocks.CABLE.get());
        // This climb from (2, 1, 3) up to (4, 3, 3) is what joins the providing feeder to the main
        // network.
        h.setBlock(new BlockPos(2, 3, 3), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 3, 3), NexusBlocks.CABLE.get());
        MachineFeederLogic provider = part(h, new BlockPos(4, 3, 3), PartType.MACHINE_FEEDER, Direction.DOWN).feeder;
        h.setBlock(new BlockPos(4, 2, 3), Blocks.FURNACE);
        AbstractFurnaceBlockEntity furnace = Tests.be(h, new BlockPos(4, 2, 3));
        // Slot 1 of a furnace is its fuel slot; 8 coal smelts more than the 2 items this job asks
        // for.
        furnace.setItem(1, new ItemStack(Items.COAL, 8));
        // A hopper under a furnace pulls from its output slot; facing south, it pushes the stone
        // into the receiving feeder at (4, 1, 4).
        h.setBlock(new BlockPos(4, 1, 3), Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.SOUTH));
        // A second feeder south of the hopper faces north into it and receives the output.
        part(h, new BlockPos(4, 1, 4), PartType.MACHINE_FEEDER, Direction.NORTH);
        // Links the receiving feeder to the main line at (2, 1, 4); without it the stone would
        // arrive on a separate network.
        h.setBlock(new BlockPos(3, 1, 4), NexusBlocks.CABLE.get());

        provider.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.COBBLESTONE), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));

        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingService.SubmitResult result =
                n.crafting().submit(ItemKey.of(Items.STONE), 2L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started,
                "processing job should start: " + result);

        h.succeedWhen(() -> {
            h.assertTrue(count(storage, Items.STONE) == 2,
                    "2 stone back in storage, has " + count(storage, Items.STONE));
            // 4 cobblestone at the start, 1 per stone, so 2 must remain.
            h.assertTrue(count(storage, Items.COBBLESTONE) == 2, "2 cobblestone consumed");
            CraftingProcessorBlockEntity cpu = Tests.be(h, new BlockPos(3, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    // ============================================================ modes

    @GameTest(template = "empty")
    public static void storageBusFilterAndMode(GameTestHelper h) {
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 4));
        StorageBusLogic bus = chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        // One diamond in the filter is enough to admit diamonds and turn away every other key.
        bus.filter().container().setItem(0, new ItemStack(Items.DIAMOND));

        Network n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 5L, false) == 0L,
                "filter blocks iron");
        h.assertTrue(n.storage().insert(ItemKey.of(Items.DIAMOND), 2L, false) == 2L,
                "filter allows diamonds");

        bus.cycleMode(); // insert-only: the chest is no longer readable through the network
        // Looked up again after the mode change rather than reusing the earlier reference.
        n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.storage().extract(ItemKey.of(Items.DIAMOND), 1L, false) == 0L,
                "insert-only cannot extract");
        h.assertTrue(n.storage().computeInventory().isEmpty(), "insert-only is not listed");
        // 4 at the start plus the 2 inserted through the filter; the refused extract took none.
        h.assertTrue(count(chest, Items.DIAMOND) == 6, "chest kept everything");
        h.succeed();
    }

}
