/*
 * Game tests for the storage network, run on the server in an empty template. Each @GameTest
 * method places blocks through its GameTestHelper, calls network storage, crafting, menus and
 * parts directly, and asserts the outcome. Some tests check at once and call succeed(); others
 * poll with succeedWhen or check at fixed ticks with runAfterDelay. The private helpers build the
 * shared fixtures: cables with parts, chests, drives holding cells, encoded-pattern stacks, and a
 * network lookup by relative position through NetworkManager. Tests that need an optional mod
 * check ModList first and pass at once when it is absent. Positions are relative to the test
 * structure, and absolutePos converts them wherever a world-level API needs world coordinates.
 */
package dev.nexus.gametest;
import dev.nexus.block.CableBlock;
import dev.nexus.block.CableColor;
import dev.nexus.block.LevelEmitterBlock;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.blockentity.InterfaceBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.Recipes;
import dev.nexus.core.bridge.BridgeGuard;
import dev.nexus.core.bus.StorageBusLogic;
import dev.nexus.core.bus.TransferLogic;
import dev.nexus.core.bus.UpgradeSlots;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.search.SearchQuery;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.transfer.Caps;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.core.wireless.WirelessAccess;
import dev.nexus.dev.DemoBuilder;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.integration.ae2.Ae2Compat;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.MachineBlock;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.menu.EnergyCellMenu;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.ProcessorMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.part.FacadeItem;
import dev.nexus.part.FacadeRecipe;
import dev.nexus.part.PartType;
import dev.nexus.part.StockMonitorLogic;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

/** Server-side game tests. */
public final class NexusGameTests {

    /**
     * The class holds only static tests and helpers, and the private constructor stops anyone from
     * creating an instance.
     */
    private NexusGameTests() {}

    // ============================================================ helpers

    /** Places a cable and attaches a part, returning its part state. */
    static CableBlockEntity.Part part(GameTestHelper h, BlockPos pos, PartType type, Direction face) {
        // Any block already at pos is replaced by a fresh plain cable, so every face is free. The
        // boolean that addPart returns is not checked here; callers that must know whether the
        // part attached call addPart themselves and assert on it.
        h.setBlock(pos, NexusBlocks.CABLE.get());
        CableBlockEntity cable = Tests.be(h, pos);
        cable.addPart(face, type);
        // Returns the per-face part state. Each caller reads the logic field that matches the type
        // it asked for: storage for a connector, transfer for importers and exporters, feeder,
        // monitor, orders, world or fluidTransfer.
        return cable.part(face);
    }

    /** Opens a terminal at {@code pos} connected by a panel facing north. */
    static TerminalMenu terminal(GameTestHelper h, BlockPos pos, Player player) {
        // The panel always goes on the NORTH face of a new cable at pos. So pos must touch the
        // network under test, usually a drive or energy cell one block south or west of it.
        var panel = part(h, pos, PartType.TERMINAL_PANEL, Direction.NORTH);
        // The menu is built directly with container id 1 from the panel's terminal state. No
        // screen is opened for the player, so tests call handleAction, clickMenuButton and the
        // slot methods on it by hand.
        return TerminalMenu.panel(
                1, player.getInventory(), Tests.be(h, pos), Direction.NORTH, panel.terminal);
    }

    /**
     * Places a vanilla chest and fills it one stack per slot, in argument order. With no items it
     * returns an empty chest, which is how the destination chests are made.
     */
    private static ChestBlockEntity chest(GameTestHelper h, BlockPos pos, ItemStack... items) {
        h.setBlock(pos, Blocks.CHEST);
        ChestBlockEntity chest = Tests.be(h, pos);
        // Slot i receives items[i] exactly as given, so each argument must be a stack that fits a
        // single chest slot.
        for (int i = 0; i < items.length; i++) chest.setItem(i, items[i]);
        return chest;
    }

    /** The network that includes a given cable position. */
    private static Network network(GameTestHelper h, BlockPos anyMember) {
        // NetworkManager keys networks by world position, so the relative test position is
        // converted with absolutePos first. A missing network throws at once, naming the relative
        // position, instead of failing later on a null.
        Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(anyMember));
        if (n == null) throw new IllegalStateException("no network at " + anyMember);
        return n;
    }

    /**
     * Totals one item across every chest slot. Callers use it to check deliveries and consumption
     * by exact number.
     */
    private static int count(ChestBlockEntity chest, Item item) {
        // Adds the counts of all matching stacks, so an item split across several slots is counted
        // in full. Returns 0 when no slot holds it.
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(item)) total += chest.getItem(i).getCount();
        }
        return total;
    }

    /**
     * Builds an encoded-pattern item whose ENCODED_PATTERN component carries the inputs and
     * outputs. processing=true gives a machine (processing) pattern and false a grid-crafting
     * pattern. Each Entry pairs a grid slot with a key and an amount.
     */
    private static ItemStack pattern(boolean processing,
                                     List<EncodedPattern.Entry> in, List<EncodedPattern.Entry> out) {
        ItemStack stack = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        stack.set(NexusComponents.ENCODED_PATTERN.get(),
                new EncodedPattern(processing, in, out));
        return stack;
    }

    private static ItemStack planksPattern() {
        // Logs to planks: 1 oak log in slot 0 gives 4 oak planks. The crafting tests count logs
        // through this 1:4 ratio; for example, 16 planks cost 4 logs.
        return pattern(false,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_LOG), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_PLANKS), 4)));
    }

    /** 2 planks in slots 0 and 3, one above the other -> 4 sticks. */
    private static ItemStack sticksPattern() {
        // Each sticks craft uses 2 planks and gives 4 sticks. So 8 sticks take 2 crafts and 4
        // planks, and 64 sticks take 16 crafts and 32 planks.
        ItemKey planks = ItemKey.of(Items.OAK_PLANKS);
        return pattern(false,
                List.of(new EncodedPattern.Entry(0, planks, 1),
                        new EncodedPattern.Entry(3, planks, 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STICK), 4)));
    }

    /**
     * Puts an inventory connector next to the chest, facing it, and returns the connector's
     * storage logic so tests can set its filter, mode or priority.
     */
    private static StorageBusLogic chestWithBus(GameTestHelper h, BlockPos chestPos, Direction busToChest) {
        // The connector's cable goes one step from the chest opposite to busToChest, and the part
        // faces busToChest. With a chest at (0,1,0) and WEST, the cable lands at (1,1,0) and its
        // west face touches the chest; tests then extend the network with cable at x=2.
        return part(h, chestPos.relative(busToChest.getOpposite()),
                PartType.INVENTORY_CONNECTOR, busToChest).storage;
    }

    // ============================================================ storage

    @GameTest(template = "empty")
    public static void storageBusReadsAndWritesChest(GameTestHelper h) {
        // The chest starts with 10 diamonds, which the network must see through the connector
        // cable at (1,1,0).
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 10));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        // A second plain cable at x=2 joins the connector's cable. It gives the test a position,
        // off the connector itself, from which to look the network up.
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());

        Network n = network(h, new BlockPos(2, 1, 0));
        ItemKey diamond = ItemKey.of(Items.DIAMOND);
        // computeInventory returns a counter keyed by ItemKey. Reading diamond gives the full 10
        // the chest holds.
        h.assertTrue(n.storage().computeInventory().get(diamond) == 10L,
                "network should see 10 diamonds");

        // insert and extract take a long amount and a simulate flag. With false the transfer
        // happens, and the return value is the amount actually moved.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 70L, false) == 70L,
                "insert 70 iron");
        // After 3 diamonds are taken out, the chest holds 7 diamonds and the 70 iron inserted just
        // before.
        h.assertTrue(n.storage().extract(diamond, 3L, false) == 3L, "extract 3 diamonds");
        h.assertTrue(count(chest, Items.DIAMOND) == 7 && count(chest, Items.IRON_INGOT) == 70,
                "chest contents");
        // Simulating an extract of 100 returns only the 7 still in stock, and with simulate true
        // nothing leaves the chest.
        h.assertTrue(n.storage().extract(diamond, 100L, true) == 7L,
                "simulate never exceeds stock");
        h.succeed();
    }

    /**
     * Damaged tools must keep their damage value as part of their key through a terminal insert, a
     * cell save and reload, and a move back to the player.
     */
    @GameTest(template = "empty")
    public static void wornToolsKeepTheirDurability(GameTestHelper h) {
        // The drive at (1,1,1) with a basic item cell in slot 0 is the only storage in this
        // network.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));

        // A mock server player is used because the terminal actions take a player and move items
        // into its inventory.
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        // The terminal panel's cable at (1,1,0) touches the drive from the north, so the menu
        // reaches the drive's network.
        TerminalMenu menu = terminal(h, new BlockPos(1, 1, 0), player);

        ItemStack worn = new ItemStack(Items.DIAMOND_PICKAXE);
        // Damage 900 makes the worn pickaxe a different variant from the undamaged one inserted
        // next, so two separate entries are expected.
        worn.setDamageValue(900);
        menu.setCarried(worn.copy());
        // INSERT_CARRIED puts the cursor stack into the network. The key argument is null because
        // no stored entry is targeted.
        menu.handleAction(player, GridMenu.Action.INSERT_CARRIED, null);

        menu.setCarried(new ItemStack(Items.DIAMOND_PICKAXE));
        menu.handleAction(player, GridMenu.Action.INSERT_CARRIED, null);
        // An empty cursor after the second insert shows that both pickaxes were accepted.
        h.assertTrue(menu.getCarried().isEmpty(), "both pickaxes went in");

        // The durability has to survive the cell's save and load: remove and re-add the cell.
        ItemStack cell = drive.cells().getStackInSlot(0).copy();
        // The slot is emptied and the copy put back, so the cell is removed from and re-added to
        // the drive. The copy taken just before is what goes back in.
        drive.cells().setStackInSlot(0, ItemStack.EMPTY);
        drive.cells().setStackInSlot(0, cell);

        KeyCounter inv = network(h, new BlockPos(1, 1, 1)).storage().computeInventory();
        // Two different damage values: a key ignoring them would merge both into one entry.
        ItemKey wornKey = null;
        int pickaxes = 0;
        // Walks every stored key and counts those whose display stack is a diamond pickaxe.
        // wornKey records the one showing damage 900, and it stays null if no entry has that
        // damage.
        for (ItemKey key : inv.keys()) {
            if (!key.displayStack().is(Items.DIAMOND_PICKAXE)) continue;
            pickaxes++;
            if (key.displayStack().getDamageValue() == 900) wornKey = key;
        }
        h.assertTrue(pickaxes == 2, "the worn and the new pickaxe are two entries: " + pickaxes);
        h.assertTrue(wornKey != null, "the worn pickaxe still has 900 damage in the network");

        // And it comes out still worn, not fully repaired.
        menu.handleAction(player, GridMenu.Action.MOVE_TO_INVENTORY, wornKey);
        // found stays -1 if no pickaxe reaches the inventory, and the -1 then shows in the failure
        // message. The scan keeps the damage of the last pickaxe it sees.
        int found = -1;
        for (ItemStack s : player.getInventory().getNonEquipmentItems()) {
            if (s.is(Items.DIAMOND_PICKAXE)) found = s.getDamageValue();
        }
        h.assertTrue(found == 900, "the pickaxe taken out has the same durability: damage " + found);
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void driveCellStoresItems(GameTestHelper h) {
        // A drive with a basic item cell and nothing else, so all inserted items go into that one
        // cell.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));

        Network n = network(h, new BlockPos(1, 1, 1));
        ItemKey cobble = ItemKey.of(Items.COBBLESTONE);
        // 5000 cobblestone are offered to a cell that holds CellTier.BASIC.capacity() items. The
        // returned amount must be exactly that capacity, with the rest refused.
        long inserted = n.storage().insert(cobble, 5000L, false);
        h.assertTrue(inserted == CellTier.BASIC.capacity(),
                "cell caps at capacity");
        h.assertTrue(n.storage().computeInventory().get(cobble) == CellTier.BASIC.capacity(),
                "cell content visible");
        // The cell item in the drive slot carries a CELL_SUMMARY component. Its items() must equal
        // the stored count right after the insert, without a tick passing.
        var summary = drive.cells().getStackInSlot(0)
                .get(NexusComponents.CELL_SUMMARY.get());
        h.assertTrue(summary != null && summary.items() == CellTier.BASIC.capacity(),
                "summary updated on the item");

        // 96 cobblestone are taken back out, showing the same cell serves extraction as well.
        h.assertTrue(n.storage().extract(cobble, 96L, false) == 96L, "extract from cell");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void priorityDecidesWhereItemsGo(GameTestHelper h) {
        // Two empty chests at z=0 and z=2. Each gets a connector on its east side, and cables at
        // x=2 from z=0 to z=2 join them into one network.
        ChestBlockEntity low = chest(h, new BlockPos(0, 1, 0));
        ChestBlockEntity high = chest(h, new BlockPos(0, 1, 2));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        StorageBusLogic highBus = chestWithBus(h, new BlockPos(0, 1, 2), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        // Only the z=2 connector gets priority 10, while the other keeps whatever it started with.
        // All 20 gold ingots must therefore end up in the z=2 chest, and none in the z=0 chest.
        highBus.setPriority(10);

        Network n = network(h, new BlockPos(2, 1, 1));
        n.storage().insert(ItemKey.of(Items.GOLD_INGOT), 20L, false);
        h.assertTrue(count(high, Items.GOLD_INGOT) == 20 && count(low, Items.GOLD_INGOT) == 0,
                "higher priority receives first");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void networkSplitsWhenCableBreaks(GameTestHelper h) {
        // The chest holds 5 emeralds behind its connector at (1,1,0). Cables at x=2 and x=3 extend
        // the network.
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.EMERALD, 5));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());

        h.assertTrue(network(h, new BlockPos(3, 1, 0)).storage().computeInventory()
                .get(ItemKey.of(Items.EMERALD)) == 5L, "connected");

        // Setting the middle cable at x=2 to air cuts x=3 off from the connector. The lookup at
        // x=3 must still find a network, but now one of its own with nothing stored.
        h.setBlock(new BlockPos(2, 1, 0), Blocks.AIR);
        h.assertTrue(network(h, new BlockPos(3, 1, 0)).storage().computeInventory().isEmpty(),
                "disconnected side sees nothing");
        h.succeed();
    }

    // ============================================================ crafting

    /** Network with a chest behind a bus, an assembler holding the planks and sticks patterns,
     *  and a crafting processor. {@code chestOut[0]} receives the chest. */
    private static void craftingSetup(GameTestHelper h, ChestBlockEntity[] chestOut, int logs) {
        // chestOut is a one-element array used as an out parameter, so the calling test can check
        // the chest after this helper returns. logs sets how many oak logs the chest starts with.
        chestOut[0] = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.OAK_LOG, logs));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        // The plain cable at x=2 joins the connector's cable at x=1 to the assembler at x=3 and
        // the processor at (2,1,1).
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());           // cable
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());       // assembler
        // The crafting processor sits south of the cable. Submitted jobs run on a processor, and
        // the tests read its isIdle and jobs state.
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());

        AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(3, 1, 0));
        // Pattern slot 0 holds logs-to-planks and slot 1 holds planks-to-sticks, giving the
        // planner a two-step chain from logs to sticks.
        assembler.patterns().setStackInSlot(0, planksPattern());
        assembler.patterns().setStackInSlot(1, sticksPattern());
    }

    @GameTest(template = "empty")
    public static void plannerResolvesIntermediates(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        // With exactly 1 log in the chest, 8 sticks are the most that can be made.
        craftingSetup(h, c, 1);

        // One log: 8 sticks need 1 planks craft + 2 stick crafts.
        Network n = network(h, new BlockPos(2, 1, 0));
        // plan only computes a plan. used() lists the stock each input draws, and totalCrafts()
        // counts every craft step across the chain.
        CraftingPlan ok = n.crafting().plan(ItemKey.of(Items.STICK), 8L);
        h.assertTrue(ok.success(), "8 sticks from 1 log should plan");
        h.assertTrue(ok.used().get(ItemKey.of(Items.OAK_LOG)) == 1L, "uses exactly one log");
        h.assertTrue(ok.totalCrafts() == 3L, "1 planks craft + 2 stick crafts");

        // 64 sticks need 32 planks = 8 logs: only 1 present.
        CraftingPlan missing = n.crafting().plan(ItemKey.of(Items.STICK), 64L);
        // missing() holds the shortfall for each key. 64 sticks take 16 stick crafts and 32
        // planks, which take 8 planks crafts and 8 logs; with 1 log in stock, 7 are missing.
        h.assertTrue(!missing.success() && missing.missing().get(ItemKey.of(Items.OAK_LOG)) == 7L,
                "64 sticks = 32 planks = 8 logs: 7 missing");
        h.succeed();
    }

    /**
     * The end-to-end run gets 200 ticks for the processor to run the planks craft and both stick
     * crafts through the assembler.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void autocraftsSticksEndToEnd(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        // With 2 logs in stock, 8 sticks need only one, so one log must be left over.
        craftingSetup(h, c, 2);

        Network n = network(h, new BlockPos(2, 1, 0));
        // submit takes the key, the amount and a third argument left null here. The Started case
        // of SubmitResult means a processor accepted the job.
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.STICK), 8L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started,
                "job should start: " + result);
        // Straight after Started the chest is already down to 1 log. The job takes its inputs out
        // of storage when it starts, not later.
        h.assertTrue(count(c[0], Items.OAK_LOG) == 1, "inputs left storage into the job");

        // succeedWhen reruns the lambda each tick until all its assertions pass or the 200-tick
        // timeout runs out.
        h.succeedWhen(() -> {
            h.assertTrue(count(c[0], Items.STICK) == 8, "8 sticks delivered");
            h.assertTrue(count(c[0], Items.OAK_LOG) == 1, "only one log consumed");
            // The processor is read inside the lambda on every attempt, so each check sees its
            // current state.
            CraftingProcessorBlockEntity cpu = Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    @GameTest(template = "empty")
    public static void failedPlanExtractsNothing(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        // 3 logs are far too few for what is asked below.
        craftingSetup(h, c, 3);

        Network n = network(h, new BlockPos(2, 1, 0));
        // 400 planks at 4 per log need 100 logs; with 3 in stock the plan cannot succeed, and the
        // submit must not return Started.
        CraftingService.SubmitResult result =
                n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 400L, null);
        h.assertTrue(!(result instanceof CraftingService.SubmitResult.Started),
                "400 planks need 100 logs: must not start");
        // All 3 logs are still in the chest. A failed submit takes nothing out of storage, not
        // even the logs it could have used.
        h.assertTrue(count(c[0], Items.OAK_LOG) == 3, "nothing extracted on a failed plan");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cancelReturnsEverything(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        // 2 logs, of which the 8-stick job takes 1 at submit.
        craftingSetup(h, c, 2);

        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.STICK), 8L, null);
        // started is bound only when the result is Started. Because && short-circuits, cancel runs
        // only for a started job, on the first processor in the network's list, with that job's
        // id.
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started started
                        && n.crafting().processors().get(0).cancel(started.jobId()),
                "job starts and can be cancelled");

        h.succeedWhen(() -> {
            CraftingProcessorBlockEntity cpu = Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor idle after cancel");
            // Whatever the scheduler managed before the cancel, nothing may go missing.
            int logs = count(c[0], Items.OAK_LOG);
            int planks = count(c[0], Items.OAK_PLANKS);
            int sticks = count(c[0], Items.STICK);
            h.assertTrue(logs * 4 + planks + sticks / 2 >= 8,
                    "no items lost: logs=" + logs + " planks=" + planks + " sticks=" + sticks);
        });
    }

    @GameTest(template = "empty", timeoutTicks = 600)
    public static void processingPatternUsesFurnace(GameTestHelper h) {
        // 4 cobblestone in storage; the job will smelt 2 of them into stone.
        ChestBlockEntity storage = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.COBBLESTONE, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        // A trunk of cables along x=2 from z=0 to z=4 carries the network past the processor, the
        // feeder riser and the output feeder.
        for (int z = 0; z <= 4; z++) h.setBlock(new BlockPos(2, 1, z), NexusBlocks.CABLE.get());
        // The processor at (3,1,1) touches the trunk at (2,1,1).
        h.setBlock(new BlockPos(3, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());

        // The feeder sits on a raised cable above the furnace, facing down into it; a hopper
        // below the furnace carries its output south.
        h.setBlock(new BlockPos(2, 2, 3), NexusBlocks.CABLE.get());
        // The riser climbs from the trunk at (2,1,3) to (2,3,3), then runs east to (3,3,3). That
        // reaches the feeder's own cable at (4,3,3).
        h.setBlock(new BlockPos(2, 3, 3), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 3, 3), NexusBlocks.CABLE.get());
        // The feeder faces DOWN into the furnace below it. In vanilla, a furnace takes smelting
        // input through its top side.
        MachineFeederLogic provider = part(h, new BlockPos(4, 3, 3), PartType.MACHINE_FEEDER, Direction.DOWN).feeder;
        h.setBlock(new BlockPos(4, 2, 3), Blocks.FURNACE);
        AbstractFurnaceBlockEntity furnace = Tests.be(h, new BlockPos(4, 2, 3));
        // Furnace slot 1 is the fuel slot. Loading 8 coal here means the network only has to
        // supply cobblestone.
        furnace.setItem(1, new ItemStack(Items.COAL, 8));
        // A vanilla hopper under a furnace pulls from its output slot. Facing SOUTH, it pushes
        // into the block at (4,1,4).
        h.setBlock(new BlockPos(4, 1, 3), Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.SOUTH));
        // A second feeder south of the hopper faces north into it and receives the output.
        part(h, new BlockPos(4, 1, 4), PartType.MACHINE_FEEDER, Direction.NORTH);
        // The cable at (3,1,4) joins the receiving feeder's cable to the trunk at (2,1,4), so the
        // stone that comes back reaches storage.
        h.setBlock(new BlockPos(3, 1, 4), NexusBlocks.CABLE.get());

        // A processing pattern: 1 cobblestone in, 1 stone out. The furnace does the conversion by
        // smelting.
        provider.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.COBBLESTONE), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));

        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingService.SubmitResult result =
                n.crafting().submit(ItemKey.of(Items.STONE), 2L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started,
                "processing job should start: " + result);

        h.succeedWhen(() -> {
            // 2 stone back and 4 − 2 = 2 cobblestone left show that exactly the two ordered crafts
            // ran.
            h.assertTrue(count(storage, Items.STONE) == 2,
                    "2 stone back in storage, has " + count(storage, Items.STONE));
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
        // Filter slot 0 holds a diamond, so only diamonds pass this connector.
        bus.filter().container().setItem(0, new ItemStack(Items.DIAMOND));

        Network n = network(h, new BlockPos(2, 1, 0));
        // The iron is refused completely: the insert returns 0 because the only storage rejects
        // it.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 5L, false) == 0L,
                "filter blocks iron");
        h.assertTrue(n.storage().insert(ItemKey.of(Items.DIAMOND), 2L, false) == 2L,
                "filter allows diamonds");

        // After one cycleMode call the connector is in insert-only mode, as the extract and
        // listing checks below expect.
        bus.cycleMode(); // insert-only: the chest is no longer readable through the network
        // The network is looked up again, so the following checks run against the network as it
        // stands after the mode change.
        n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.storage().extract(ItemKey.of(Items.DIAMOND), 1L, false) == 0L,
                "insert-only cannot extract");
        h.assertTrue(n.storage().computeInventory().isEmpty(), "insert-only is not listed");
        // 6 = the original 4 plus the 2 inserted while the bus could still be read. The failed
        // extract left them all in place.
        h.assertTrue(count(chest, Items.DIAMOND) == 6, "chest kept everything");
        h.succeed();
    }

    // ------------------------------------------------------- storage bus -----

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void importBusPullsFilteredItems(GameTestHelper h) {
        // Source chest: slot 0 holds 10 cobblestone and slot 1 holds 5 dirt. Only the cobblestone
        // may move.
        ChestBlockEntity source = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.COBBLESTONE, 10), new ItemStack(Items.DIRT, 5));
        // The importer on the west face of (1,1,0) pulls from the source chest. Cables at x=2 join
        // it to the destination's connector at (1,1,2).
        TransferLogic bus = part(h, new BlockPos(1, 1, 0), PartType.IMPORTER, Direction.WEST).transfer;
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 2));
        chestWithBus(h, new BlockPos(0, 1, 2), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        // Filter slot 0 is cobblestone, so the importer takes cobblestone and leaves the dirt.
        bus.filter().container().setItem(0, new ItemStack(Items.COBBLESTONE));
        h.succeedWhen(() -> {
            // All 10 cobblestone land in the destination chest, the only storage in the network.
            h.assertTrue(count(store, Items.COBBLESTONE) == 10, "cobblestone imported");
            h.assertTrue(count(source, Items.DIRT) == 5 && count(store, Items.DIRT) == 0, "dirt not in filter: stays");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void exportBusPushesFilteredItems(GameTestHelper h) {
        // The storage chest starts with 20 gold and 3 apples. The exporter may send only the gold.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.GOLD_INGOT, 20), new ItemStack(Items.APPLE, 3));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        // The exporter at (1,1,1) faces west toward (0,1,1), where the empty target chest is
        // placed next, and it joins the network through the cable at (2,1,1).
        TransferLogic bus = part(h, new BlockPos(1, 1, 1), PartType.EXPORTER, Direction.WEST).transfer;
        ChestBlockEntity target = chest(h, new BlockPos(0, 1, 1));
        // The filter names gold. The test expects all 20 to leave storage, since nothing in the
        // target chest fills up.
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
        // The interface block at (2,1,0) touches the connector cable at (1,1,0), which makes it a
        // member of the chest's network.
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.INTERFACE.get());
        InterfaceBlockEntity iface = (InterfaceBlockEntity) Tests.be(h, new BlockPos(2, 1, 0));
        // external side: a pipe dumps items in
        ItemStack rest = iface.external().insertItem(0, new ItemStack(Items.EMERALD, 7), false);
        h.assertTrue(rest.isEmpty() && count(store, Items.EMERALD) == 7, "pipe insertion lands in the network");
        // export feature: keep 5 diamonds stocked
        iface.config().setItem(0, new ItemStack(Items.DIAMOND, 5));
        h.succeedWhen(() -> {
            h.assertTrue(iface.external().getStackInSlot(0).getCount() == 5, "keeps 5 diamonds in stock");
            // 30 − 5 = 25 diamonds stay in the chest.
            h.assertTrue(count(store, Items.DIAMOND) == 25, "taken from the network");
        });
    }

    // --------------------------------------------------------- crafting ------

    /** A plain furnace behind a machine feeder: its recipes are used without any patterns. */
    @GameTest(template = "empty", timeoutTicks = 1200)
    public static void smartProviderRunsFurnaceWithoutPatterns(GameTestHelper h) {
        // 3 sand to smelt and 4 coal, all in network storage.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 3), new ItemStack(Items.COAL, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        // The feeder on the east face of the cable at (3,1,0) faces the furnace at (4,1,0). It is
        // given no pattern.
        part(h, new BlockPos(3, 1, 0), PartType.MACHINE_FEEDER, Direction.EAST);
        h.setBlock(new BlockPos(4, 1, 0), Blocks.FURNACE);

        Network n = network(h, new BlockPos(2, 1, 0));
        // craftableKeys is read right after placement, and glass must already be listed from the
        // furnace's own smelting recipes.
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "furnace recipes recognised without patterns");
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.GLASS), 3, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "glass job starts: " + result);
        h.succeedWhen(() -> {
            // 3 sand make 3 glass. The only way back into storage is through the feeder, since no
            // hopper is placed.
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
        // ModList.isLoaded checks the mod id. Without the ironfurnaces mod, the test passes
        // without building anything.
        if (!ModList.get().isLoaded("ironfurnaces")) {
            h.succeed(); // mod not present: nothing to prove
            return;
        }
        // The mod's furnace block is looked up in the block registry by namespace and path.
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
        // placeConfig is called with no arguments. A missing method or an exception it throws
        // comes back as ReflectiveOperationException, which fails the test with the exception text
        // and stops it.
        try {
            furnace.getClass().getMethod("placeConfig").invoke(furnace);
        } catch (ReflectiveOperationException e) {
            h.assertTrue(false, "placeConfig: " + e);
            return;
        }

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // The feeder is attached only after the furnace exists and has been configured. The test
        // expects addPart to return true on this free face.
        h.assertTrue(cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder part attached");
        MachineFeederLogic feeder = cable.part(Direction.EAST).feeder;
        // autoPatternCount counts recipes the feeder derived from the machine. More than 10 shows
        // that the furnace's smelting recipes were read.
        h.assertTrue(feeder.autoPatternCount() > 10, "Iron Furnace recipes recognised: " + feeder.autoPatternCount());

        Network n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "glass craftable through the Iron Furnace");
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.GLASS), 3, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "glass job starts: " + result);
        h.succeedWhen(() -> {
            // the furnace's slots are included in the message for diagnosis
            Container inv = (Container) furnace;
            // The message adds the furnace's slots 0, 1 and 2 to the glass count, so a stuck run
            // shows where the items stopped.
            h.assertTrue(count(store, Items.GLASS) == 3,
                    "3 glass back from the Iron Furnace, has " + count(store, Items.GLASS)
                            + " furnace=" + inv.getItem(0) + "/" + inv.getItem(1) + "/" + inv.getItem(2));
            // fuel came from the network's coal
            h.assertTrue(count(store, Items.COAL) < 4, "fuelled with the network's coal");
            // The processor must be idle, so the job counts as finished and not just as having
            // delivered.
            CraftingProcessorBlockEntity cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    @GameTest(template = "empty")
    public static void plannerPicksTheRecipeThatWorks(GameTestHelper h) {
        // Only 2 birch planks are stocked, exactly enough for one birch sticks craft, and no oak
        // planks.
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.BIRCH_PLANKS, 2));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // sticks from oak (missing) or birch (stocked): the plan must choose
        // birch and use both birch planks
        assembler.patterns().setStackInSlot(0, sticksPattern());
        ItemKey birch = ItemKey.of(Items.BIRCH_PLANKS);
        // The same shape as sticksPattern, with birch planks in slots 0 and 3, giving 4 sticks.
        assembler.patterns().setStackInSlot(1, pattern(false,
                List.of(new EncodedPattern.Entry(0, birch, 1), new EncodedPattern.Entry(3, birch, 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STICK), 4))));
        // 4 sticks are one craft. A successful plan whose used() shows 2 birch, the whole stock,
        // means the birch pattern was chosen over the oak one.
        CraftingPlan plan = network(h, new BlockPos(2, 1, 0)).crafting().plan(ItemKey.of(Items.STICK), 4);
        h.assertTrue(plan.success() && plan.used().get(birch) == 2L, "uses the birch recipe because oak is missing");
        h.succeed();
    }

    // ------------------------------------------------------- inventory part --

    @GameTest(template = "empty")
    public static void inventoryConnectorPartJoinsChest(GameTestHelper h) {
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.IRON_INGOT, 12));
        // Two plain cables; the first gets the connector part by hand so the test can assert on
        // addPart's result.
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        // addPart returns true when the face was free and the part went on.
        h.assertTrue(cable.addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR), "part attaches");
        // A second addPart on the same face returns false, and the connector already there stays.
        h.assertTrue(!cable.addPart(Direction.WEST, PartType.IMPORTER), "one part per face");

        Network n = network(h, new BlockPos(2, 1, 0));
        // the chest's items are seen without any contact but the part
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)) == 12, "chest joined through the part");
        // insertion reaches the chest
        h.assertTrue(n.storage().insert(ItemKey.of(Items.GOLD_INGOT), 5, false) == 5 && count(chest, Items.GOLD_INGOT) == 5, "insert through part");
        // removing the part disconnects the chest
        ItemStack removed = cable.removePart(Direction.WEST, h.getLevel());
        h.assertTrue(removed.is(NexusItems.INVENTORY_CONNECTOR.get()), "removing gives the item back");
        // The network is looked up again after removal. The chest was reachable only through the
        // part, so nothing is stored any more.
        h.assertTrue(network(h, new BlockPos(2, 1, 0)).storage().computeInventory().isEmpty(), "chest left the network");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void importerPartPullsIntoNetwork(GameTestHelper h) {
        // 50 sand in the source chest and an empty store chest two blocks south.
        ChestBlockEntity source = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 50));
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 2));
        // Cables at x=1 from z=0 to z=2. The importer at z=0 faces the source, and the connector
        // at z=2 faces the store, so sand goes chest to chest through the network.
        for (int z = 0; z <= 2; z++) h.setBlock(new BlockPos(1, 1, z), NexusBlocks.CABLE.get());
        CableBlockEntity a = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        CableBlockEntity b = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 2));
        a.addPart(Direction.WEST, PartType.IMPORTER);
        b.addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR);
        // Both counts together show all 50 sand moved, with none lost and none duplicated.
        h.succeedWhen(() -> h.assertTrue(count(store, Items.SAND) == 50 && count(source, Items.SAND) == 0, "sand moved by the importer part"));
    }

    @GameTest(template = "empty")
    public static void breakingCableDropsPartsOnce(GameTestHelper h) {
        // A lone cable with an exporter on its north face and a speed card in the exporter's
        // upgrade slot 0.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        cable.addPart(Direction.NORTH, PartType.EXPORTER);
        cable.part(Direction.NORTH).transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.SPEED_CARD.get()));
        // The cable is replaced with air. The test expects the part and its card to drop as item
        // entities, each exactly once.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.AIR);
        int exporters = 0, cards = 0;
        // The search box is the cable's block inflated by 2 in every direction, in world
        // coordinates. Stack counts are summed, so a duplicated drop shows up as 2.
        for (ItemEntity e : h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(h.absolutePos(new BlockPos(1, 1, 1))).inflate(2))) {
            if (e.getItem().is(NexusItems.EXPORTER.get())) exporters += e.getItem().getCount();
            if (e.getItem().is(NexusItems.SPEED_CARD.get())) cards += e.getItem().getCount();
        }
        h.assertTrue(exporters == 1 && cards == 1, "dropped exactly one exporter and one card: " + exporters + "/" + cards);
        h.succeed();
    }

    // ------------------------------------------------------- automation ------

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void productionControllerKeepsStock(GameTestHelper h) {
        // 8 logs in storage; the planks pattern needs one log per 4 planks.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.OAK_LOG, 8));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        // The controller at (2,1,2) sits next to the processor at (2,1,1), not next to a cable.
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.PRODUCTION_CONTROLLER.get());
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        assembler.patterns().setStackInSlot(0, planksPattern());
        ProductionControllerBlockEntity controller = (ProductionControllerBlockEntity) Tests.be(h, new BlockPos(2, 1, 2));
        // Controller slot 0 names oak planks as the item to keep in stock.
        controller.items().setItem(0, new ItemStack(Items.OAK_PLANKS));
        // Rule for slot 0 with 8 and 16. Starting from 0 planks, storage must end at exactly 16,
        // which takes 4 planks crafts and so 4 of the 8 logs.
        controller.setRule(0, 8, 16);
        h.succeedWhen(() -> {
            // The count must be exactly 16, neither 12 nor 20, so the controller stops once it
            // reaches its target.
            h.assertTrue(count(store, Items.OAK_PLANKS) == 16, "stock brought up to 16 planks, has " + count(store, Items.OAK_PLANKS));
            h.assertTrue(count(store, Items.OAK_LOG) == 4, "4 logs used");
        });
    }

    @GameTest(template = "empty")
    public static void speedCardsAccelerateAssembler(GameTestHelper h) {
        // A lone assembler with no network; only its craft speed is read.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.ASSEMBLER.get());
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        // 4 ticks per craft with no cards. Three speed cards in upgrade slots 0 to 2 must bring it
        // down to 1.
        h.assertTrue(assembler.craftTicks() == 4, "base speed");
        for (int i = 0; i < 3; i++) assembler.upgrades().setStackInSlot(i, new ItemStack(NexusItems.SPEED_CARD.get()));
        h.assertTrue(assembler.craftTicks() == 1, "3 cards: one craft per tick");
        h.succeed();
    }

    // ------- demo network: DemoBuilder's build, end to end -----------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void demoCommandBuildsWorkingNetwork(GameTestHelper h) {
        // DemoBuilder takes a world position. Every offset below is therefore from base in world
        // coordinates, read through the ServerLevel, and not through the relative helper.
        BlockPos base = h.absolutePos(new BlockPos(4, 2, 0));
        DemoBuilder.build(h.getLevel(), base);
        // the network: storage chests and a smart furnace
        var n = NetworkManager.get(h.getLevel()).getNetwork(base.offset(0, 0, 4));
        h.assertTrue(n != null, "demo network exists");
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.OAK_LOG)) > 0, "demo chests are in the network");
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "smart furnace recognised in the demo");
        // the power blocks: panels, advanced panel and the liquid generator
        ServerLevel level = h.getLevel();
        // Solar panel at base+(4,1,4), advanced panel at base+(5,1,4) and liquid generator at
        // base+(2,1,4) must all be present.
        h.assertTrue(level.getBlockState(base.offset(4, 1, 4)).is(NexusBlocks.SOLAR_PANEL.get())
                && level.getBlockState(base.offset(5, 1, 4)).is(NexusBlocks.ADVANCED_SOLAR_PANEL.get())
                && level.getBlockState(base.offset(2, 1, 4)).is(NexusBlocks.LIQUID_GENERATOR.get()),
                "solar panels and the liquid generator on the cable");
        // new materials are stocked, and the drive holds a fuzzy filtered cell
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(NexusItems.FLUXITE_INGOT.get())) == 32L,
                "new materials in the network");
        // The drive is read at base+(2,0,5). Its slot 3 must hold a cell whose filter reports
        // fuzzy.
        DriveBlockEntity drive = (DriveBlockEntity) level.getBlockEntity(base.offset(2, 0, 5));
        h.assertTrue(StorageCellItem.filterOf(drive.cells().getStackInSlot(3)).fuzzy(),
                "a filtered cell with a Fuzzy Card");
        h.succeed();
    }

    // ---------------- wireless access: range by antenna -------------------

    @GameTest(template = "empty")
    public static void antennaExtendsWirelessRange(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.ANTENNA.get());
        // The link is a GlobalPos for the cable: the level's dimension plus the cable's world
        // position, the same form a wireless terminal keeps.
        GlobalPos link = GlobalPos.of(
                h.getLevel().dimension(), h.absolutePos(new BlockPos(1, 1, 1)));
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // The mock player is moved 500 blocks east of the cable, in world coordinates.
        BlockPos far = h.absolutePos(new BlockPos(1, 1, 1)).east(500);
        player.setPos(far.getX(), far.getY(), far.getZ());
        AntennaBlockEntity antenna = (AntennaBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
        // an unamplified antenna does not reach 500 blocks
        h.assertTrue(WirelessAccess.reach(player, link) == null, "500 blocks away: out of range");
        // four amplifiers raise it to 576: 500 comes into reach
        for (int i = 0; i < 4; i++) antenna.upgrades().setStackInSlot(i, new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
        // With 4 amplifiers the antenna's range() must be exactly 576, which is more than the 500
        // blocks to the player.
        h.assertTrue(antenna.range() == 576, "4 amplifiers = 576 blocks");
        h.assertTrue(WirelessAccess.reach(player, link) != null, "amplified antenna reaches 500 blocks");
        // the quantum module lifts the limit entirely, however far away
        for (int i = 0; i < 4; i++) antenna.upgrades().setStackInSlot(i, ItemStack.EMPTY);
        antenna.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));
        // The player is moved a further 100,000 blocks east, and the reach check must still
        // succeed.
        player.setPos(far.getX() + 100_000, far.getY(), far.getZ());
        h.assertTrue(WirelessAccess.reach(player, link) != null, "quantum module: unlimited range");
        // only one quantum module per antenna
        h.assertTrue(!antenna.upgrades().isItemValid(1, new ItemStack(NexusItems.QUANTUM_MODULE.get())), "only one quantum module");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void facadeDisguisesWholeCable(GameTestHelper h) {
        // A chest with 3 emeralds, joined through the connector on the west face of the cable that
        // gets the facade.
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.EMERALD, 3));
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        cable.addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR);

        // setFacade returns true when the cable had no facade.
        h.assertTrue(cable.setFacade(Blocks.STONE_BRICKS), "facade applied");
        // A second setFacade on the same cable returns false, so a cable wears at most one facade.
        h.assertTrue(!cable.setFacade(Blocks.OAK_PLANKS), "one facade per cable");

        // the cable's hitbox is the whole block now
        VoxelShape shape = h.getBlockState(new BlockPos(1, 1, 0))
                .getShape(h.getLevel(), h.absolutePos(new BlockPos(1, 1, 0)));
        // Both the X and Y extents of the shape's bounds are 1.0, a full cube, rather than a thin
        // cable.
        h.assertTrue(shape.bounds().getXsize() == 1.0 && shape.bounds().getYsize() == 1.0,
                "full block shape when disguised");

        // the network still works inside
        h.assertTrue(network(h, new BlockPos(2, 1, 0)).storage().computeInventory()
                .get(ItemKey.of(Items.EMERALD)) == 3L, "network still works inside");

        // the crafting recipe
        FacadeRecipe recipe = new FacadeRecipe();
        // A 2-wide, 1-high crafting input: the blank facade on the left, oak leaves on the right.
        CraftingInput input = CraftingInput.of(2, 1,
                List.of(new ItemStack(NexusItems.BLANK_FACADE.get()), new ItemStack(Items.OAK_LEAVES)));
        h.assertTrue(recipe.matches(input, h.getLevel()), "blank facade + leaves makes a leaves facade");
        // assemble builds the output for this input. FacadeItem.blockOf reads back which block the
        // facade disguises as.
        ItemStack out = recipe.assemble(input);
        h.assertTrue(out.getCount() == 1 && FacadeItem.blockOf(out) == Blocks.OAK_LEAVES,
                "1 leaves facade");
        // blocks with a block entity cannot become facades
        CraftingInput chestInput = CraftingInput.of(2, 1,
                List.of(new ItemStack(NexusItems.BLANK_FACADE.get()), new ItemStack(Items.CHEST)));
        // A chest as the second ingredient makes matches return false.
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
        // The emitter block is itself a network member, sitting next to the connector's cable at
        // (1,1,0).
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.LEVEL_EMITTER.get());
        LevelEmitterBlockEntity emitter = (LevelEmitterBlockEntity) Tests.be(h, new BlockPos(2, 1, 0));
        // Slot 0 names diamond as the watched item; the threshold is 5.
        emitter.item().setItem(0, new ItemStack(Items.DIAMOND));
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
        // The feeder on the east face of (2,1,1) points at the chest at (3,1,1). The cable at
        // (1,1,1) belongs to the same small network.
        MachineFeederLogic provider = part(h, new BlockPos(2, 1, 1), PartType.MACHINE_FEEDER,
                Direction.EAST).feeder;
        ChestBlockEntity machine = chest(h, new BlockPos(3, 1, 1));
        provider.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.COBBLESTONE), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
        // One toggle from the default state puts the feeder in blocking mode, as the isBusy check
        // after the push expects.
        provider.toggleBlocking();
        // getPatterns exposes the decoded PatternDetails for pattern slot 0, which pushPattern
        // takes as its first argument.
        dev.nexus.core.crafting.PatternDetails details = provider.getPatterns().get(0);

        h.assertTrue(!provider.isBusy(), "idle before push");
        // pushPattern is called directly with a JobRef built from BlockPos.ZERO and a random UUID.
        // It returns true when the push is accepted.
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
        if (!net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
            h.succeed();
            return;
        }
        // The enrichment chamber is looked up in the block registry by its id in the mekanism
        // namespace.
        net.minecraft.world.level.block.Block chamber = net.minecraft.core.registries
                .BuiltInRegistries.BLOCK.getValue(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath(
                                "mekanism", "enrichment_chamber"));
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        MachineFeederLogic provider = part(h, new BlockPos(2, 1, 1), PartType.MACHINE_FEEDER,
                Direction.EAST).feeder;
        // The chamber is placed after the feeder part, and the recipe count is read straight away
        // with no tick in between.
        h.setBlock(new BlockPos(3, 1, 1), chamber);
        h.assertTrue(provider.autoPatternCount() > 10,
                "enrichment recipes recognised: " + provider.autoPatternCount());

        Network n = network(h, new BlockPos(1, 1, 1));
        // Diamond must become craftable through the chamber's recipes alone; the network has no
        // other pattern source.
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.DIAMOND)),
                "diamond (from compressed diamond... or ore) craftable via Mekanism");
        h.succeed();
    }

    // ---- fluids ------------------------------------------------------------

    private static final FluidKey WATER = FluidKey.of(Fluids.WATER);

    /**
     * Shared fluid keys. Fluid amounts in these tests are in millibuckets, 1000 to a bucket, as
     * the cauldron tests show.
     */
    private static final FluidKey LAVA = FluidKey.of(Fluids.LAVA);

    private static DriveBlockEntity fluidDrive(GameTestHelper h, BlockPos pos) {
        // Places a drive with a basic fluid cell in slot 0. Callers may put other cells in slots 1
        // and up.
        h.setBlock(pos, NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = (DriveBlockEntity) Tests.be(h, pos);
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.FLUID_CELLS.get(CellTier.BASIC).get()));
        return drive;
    }

    private static CableBlockEntity cableWithPart(GameTestHelper h, BlockPos pos,
            Direction face, PartType type) {
        // Does what part() does, but returns the cable block entity. Tests that later read
        // part(face) or call removePart use it.
        h.setBlock(pos, NexusBlocks.CABLE.get());
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, pos);
        cable.addPart(face, type);
        return cable;
    }

    @GameTest(template = "empty")
    public static void fluidCellStoresFluids(GameTestHelper h) {
        DriveBlockEntity drive = fluidDrive(h, new BlockPos(1, 1, 1));
        Network n = network(h, new BlockPos(1, 1, 1));

        // 10,000 mB of water go in, the whole amount stored.
        h.assertTrue(n.fluids().insert(WATER, 10_000L, false) == 10_000L, "10 buckets of water stored");
        h.assertTrue(n.fluids().insert(LAVA, 2_000L, false) == 2_000L, "lava stored");
        // 3000 mB are taken back out, leaving 7000 water and 2000 lava.
        h.assertTrue(n.fluids().extract(WATER, 3_000L, false) == 3_000L, "3 buckets taken");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 7_000L
                        && n.fluids().computeInventory().get(LAVA) == 2_000L,
                "amounts kept");
        // the cell only takes what fits: capacity enforced
        long capacity = NexusItems.FLUID_CELLS.get(CellTier.BASIC).get()
                .capacity();
        // After 10,000 + 2000 − 3000 = 9000 mB stored, the room left is capacity − 9000. Offering
        // a full capacity of water must return exactly that room.
        long room = capacity - 9_000L;
        h.assertTrue(n.fluids().insert(WATER, capacity, false) == room,
                "cell never goes over capacity");
        // the tooltip summary follows the contents
        NexusComponents.CellSummary summary = drive.cells().getStackInSlot(0).get(NexusComponents.CELL_SUMMARY.get());
        // Once the cell is full, items() in the summary equals the capacity, so for a fluid cell
        // it counts millibuckets. types() is 2, for water and lava.
        h.assertTrue(summary != null && summary.items() == capacity && summary.types() == 2,
                "cell tooltip summary updated");
        // the item side stays apart: stone does not enter a fluid cell
        h.assertTrue(n.storage().insert(ItemKey.of(Items.STONE), 1, false) == 0L,
                "a fluid cell does not take items");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void fluidConnectorJoinsTank(GameTestHelper h) {
        // A water cauldron at level 3 is full. The network counts it as 1000 mB of water.
        h.setBlock(new BlockPos(0, 1, 0),
                Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        cableWithPart(h, new BlockPos(1, 1, 0), Direction.WEST, PartType.FLUID_CONNECTOR);
        Network n = network(h, new BlockPos(1, 1, 0));

        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_000L,
                "the cauldron's bucket shows in the network");
        h.assertTrue(n.fluids().extract(WATER, 1_000L, false) == 1_000L, "taken through the connector");
        // Draining the full bucket turns the block back into an empty vanilla cauldron.
        h.assertBlockPresent(Blocks.CAULDRON, new BlockPos(0, 1, 0));
        // and it fills back the same way
        h.assertTrue(n.fluids().insert(LAVA, 1_000L, false) == 1_000L, "filled through the connector");
        // Filling the empty cauldron with 1000 mB of lava turns it into a lava cauldron.
        h.assertBlockPresent(Blocks.LAVA_CAULDRON, new BlockPos(0, 1, 0));
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fluidImporterDrainsIntoCell(GameTestHelper h) {
        // A full lava cauldron at (0,1,0) is the source; the fluid drive at (2,1,0) is the only
        // storage.
        h.setBlock(new BlockPos(0, 1, 0), Blocks.LAVA_CAULDRON);
        cableWithPart(h, new BlockPos(1, 1, 0), Direction.WEST, PartType.FLUID_IMPORTER);
        fluidDrive(h, new BlockPos(2, 1, 0));

        h.succeedWhen(() -> {
            // Both conditions are polled: the cauldron is empty again and the cell holds exactly
            // one bucket of lava.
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
        // 4000 mB each of water and lava are stored before the exporter's filter is set.
        n.fluids().insert(WATER, 4_000L, false);
        n.fluids().insert(LAVA, 4_000L, false);
        // the filter only knows lava
        cable.part(Direction.WEST).fluidTransfer.filter().container()
                .setItem(0, new ItemStack(Items.LAVA_BUCKET));

        h.succeedWhen(() -> {
            // An empty cauldron takes exactly one bucket. That leaves 4000 − 1000 = 3000 lava, and
            // the water stays untouched.
            h.assertBlockPresent(Blocks.LAVA_CAULDRON, new BlockPos(0, 1, 0));
            FluidCounter inv = network(h, new BlockPos(2, 1, 0)).fluids().computeInventory();
            h.assertTrue(inv.get(LAVA) == 3_000L && inv.get(WATER) == 4_000L,
                    "exactly one bucket of the filtered fluid left");
        });
    }

    // ---- fluid tab ---------------------------------------------------------

    private static TerminalMenu terminalOnFluidTab(GameTestHelper h, Player[] out) {
        // out is a one-element array that hands the new player back to the caller along with the
        // returned menu.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // The inventory is cleared, so the bucket counts checked later start from zero.
        player.getInventory().clearContent();
        out[0] = player;
        // The terminal goes on a cable at (2,1,1), east of the drive that callers place at
        // (1,1,1).
        TerminalMenu menu = terminal(h, new BlockPos(2, 1, 1), player);
        // Menu buttons from 100 up select tabs: button 100 + a tab's ordinal opens that tab, here
        // FLUIDS.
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
        // 2500 mB of water, enough for two full buckets with 500 mB over.
        n.fluids().insert(WATER, 2_500L, false);

        // fill: one bucket off a stack of three, onto the cursor
        menu.setCarried(new ItemStack(Items.BUCKET, 3));
        // FILL with 3 empty buckets on the cursor fills one. 2 empties stay on the cursor, the
        // filled bucket goes to the inventory, and 2500 − 1000 = 1500 mB remain.
        menu.handleFluidAction(player, GridMenu.FluidAction.FILL, WATER);
        h.assertTrue(menu.getCarried().is(Items.BUCKET) && menu.getCarried().getCount() == 2,
                "one bucket of the stack was used");
        h.assertTrue(player.getInventory().countItem(Items.WATER_BUCKET) == 1,
                "the filled bucket went to the inventory");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_500L,
                "exactly 1000 mB left the network");

        // single bucket in the hand gets filled in place
        menu.setCarried(new ItemStack(Items.BUCKET));
        // With a single empty bucket, the filled bucket replaces it on the cursor instead of going
        // to the inventory.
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
        // With only 500 mB stored, FILL leaves the empty bucket on the cursor and takes nothing
        // from storage.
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
        // A basic item cell in a second drive gives the network room for empty buckets as items.
        items.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        fluidDrive(h, new BlockPos(1, 1, 1));
        Player[] players = new Player[1];
        TerminalMenu menu = terminalOnFluidTab(h, players);
        Player player = players[0];
        Network n = network(h, new BlockPos(1, 1, 1));
        // 3000 mB of lava, enough for three buckets.
        n.fluids().insert(LAVA, 3_000L, false);

        // no empty bucket in the network: nothing happens
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET, LAVA);
        // With no empty bucket item in storage, TAKE_BUCKET changes neither the cursor nor the
        // lava amount.
        h.assertTrue(menu.getCarried().isEmpty() && n.fluids().computeInventory().get(LAVA) == 3_000L,
                "no empty bucket in the network: nothing happens");

        // with a bucket in the network, empty hand + click = a full bucket
        n.storage().insert(ItemKey.of(Items.BUCKET), 2, false);
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET, LAVA);
        h.assertTrue(menu.getCarried().is(Items.LAVA_BUCKET),
                "empty hand + click = a lava bucket on the cursor");
        // 2 − 1 = 1 empty bucket left and 3000 − 1000 = 2000 mB of lava.
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.BUCKET)) == 1L
                        && n.fluids().computeInventory().get(LAVA) == 2_000L,
                "used one bucket and 1000 mB");

        // shift: straight to the inventory
        menu.setCarried(ItemStack.EMPTY);
        // TAKE_BUCKET_TO_INVENTORY puts the filled bucket in the inventory and leaves the cursor
        // empty, using the last empty bucket.
        menu.handleFluidAction(player, GridMenu.FluidAction.TAKE_BUCKET_TO_INVENTORY, LAVA);
        h.assertTrue(player.getInventory().countItem(Items.LAVA_BUCKET) == 1
                        && menu.getCarried().isEmpty(),
                "shift: straight to the inventory");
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
        // As this test uses the indexes, slot 9 belongs to crafting and slot 10 to the encoder. On
        // the patterns tab only slot 10 is active.
        h.assertTrue(menu.slots.get(10).isActive() && !menu.slots.get(9).isActive(),
                "pattern tab shows the encoder only");
        // An oak log as the only ghost input, with no ghost outputs. Menu slot 19 must then show
        // the crafting result, oak planks.
        menu.setGhosts(false, List.of(new ItemStack(Items.OAK_LOG)), List.of());
        h.assertTrue(menu.slots.get(19).getItem().is(Items.OAK_PLANKS),
                "encoder computes the crafting output");
        // Two blank patterns go in slot 0 of the menu's patterns container.
        menu.patterns().setItem(0, new ItemStack(NexusItems.BLANK_PATTERN.get(), 2));
        // Button 2 encodes: one blank is used up (2 → 1), and the encoded pattern appears in slot
        // 1.
        menu.clickMenuButton(player, 2);
        h.assertTrue(menu.patterns().getItem(1).is(NexusItems.ENCODED_PATTERN.get())
                        && menu.patterns().getItem(0).getCount() == 1,
                "pattern encoded from the tab");
        menu.clickMenuButton(player, 100 + TerminalTab.CRAFTING.ordinal());
        h.assertTrue(menu.slots.get(9).isActive(), "back to crafting");
        // tabs() lists the tabs this terminal offers, and ITEMS is not among them.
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

        // storageCount of 1 means the connector found exactly one fluid storage on the tank.
        h.assertTrue(n.fluids().storageCount() == 1, "Mekanism tank exposed as fluid storage");
        h.assertTrue(n.fluids().insert(WATER, 5_000L, false) == 5_000L,
                "5 buckets into the Mekanism tank");
        // All 5000 mB put into the tank are reported back by the network.
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 5_000L, "visible in the network");
        // a Mekanism tank is a single-fluid tank: lava does not follow
        h.assertTrue(n.fluids().insert(LAVA, 1_000L, false) == 0L,
                "a single-fluid tank refuses a second fluid");
        // 2000 mB come back out of the tank through the connector.
        h.assertTrue(n.fluids().extract(WATER, 2_000L, false) == 2_000L, "taken back out");
        h.succeed();
    }

    /**
     * Every recipe a machine feeder recognises starts switched on; turning one
     * off hides it from autocrafting. The off list is saved with the block and
     * a recipe can be switched back on.
     */
    @GameTest(template = "empty")
    public static void providerRecipesCanBeSwitchedOff(GameTestHelper h) {
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.SAND, 3));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), (Block) NexusBlocks.CABLE.get());
        // A feeder facing a vanilla furnace at (4,1,0), with the network reached through the cable
        // at (2,1,0) and the connector at (1,1,0).
        MachineFeederLogic provider = part(h, new BlockPos(3, 1, 0), PartType.MACHINE_FEEDER, Direction.EAST).feeder;
        h.setBlock(new BlockPos(4, 1, 0), Blocks.FURNACE);

        Network n = network(h, new BlockPos(2, 1, 0));

        // allAutoPatterns lists every recognised recipe, whether on or off. enabledAutoCount
        // counts only those switched on, and right after placement the two must be equal.
        int total = provider.allAutoPatterns().size();
        h.assertTrue(total > 10 && provider.enabledAutoCount() == total,
                "all recognised recipes start switched on: " + total);

        // Switch off the glass recipes.
        List<String> glass = new ArrayList<>();
        // Every recognised pattern whose primary output is glass is collected by its autoId
        // string, so all glass recipes are switched off together.
        for (PatternDetails d : provider.allAutoPatterns()) {
            if (d.primaryOutput().equals(ItemKey.of(Items.GLASS))) {
                glass.add(MachineFeederLogic.autoId(d));
            }
        }
        h.assertTrue(!glass.isEmpty() && n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                "glass craftable at first");

        // setAutoEnabled takes a list of ids and a flag. Switching them off must lower
        // enabledAutoCount by exactly the number of ids.
        provider.setAutoEnabled(glass, false);
        h.assertTrue(provider.enabledAutoCount() == total - glass.size(),
                "only the glass recipes went off");
        h.assertTrue(!n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                "switched-off recipe is not used by autocrafting");
        // Iron ingot stays craftable, so only the glass recipes went off.
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.IRON_INGOT)),
                "the other recipes still work");

        // It is saved with the block.
        CompoundTag tag = new CompoundTag();
        // The feeder is saved while glass is off, switched back on, and then loaded from that tag.
        // The off state must come back from the saved data.
        provider.save(tag, h.getLevel().registryAccess());
        provider.setAutoEnabled(glass, true);
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "switched back on");
        provider.load(tag, h.getLevel().registryAccess());
        // After load, the crafting patterns are invalidated before craftableKeys is read, so the
        // check sees the loaded off list.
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
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        // 8 logs, enough stock that only the processor's capacity can block the second job.
        craftingSetup(h, c, 8);
        Network n = network(h, new BlockPos(2, 1, 0));

        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Started, "first job starts");
        // The second identical submit returns Failed, not Started, while the first job fills the
        // basic processor.
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Failed, "tier 1: no room for a second job");
        h.succeed();
    }

    /** The advanced processor runs 4 jobs at once, and all of them save and load. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void advancedProcessorRunsFourJobs(GameTestHelper h) {
        ChestBlockEntity[] c = new ChestBlockEntity[1];
        craftingSetup(h, c, 8);
        // The basic processor from craftingSetup at (2,1,1) is replaced with the advanced one.
        h.setBlock(new BlockPos(2, 1, 1), (Block) NexusBlocks.CRAFTING_PROCESSOR_ADVANCED.get());
        Network n = network(h, new BlockPos(2, 1, 0));

        // Four submits of 4 planks each must all start on the one advanced processor.
        for (int i = 0; i < 4; i++) {
            h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                    null) instanceof CraftingService.SubmitResult.Started, "job " + (i + 1) + " starts");
        }
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Failed, "the 5th waits for a free slot");

        CraftingProcessorBlockEntity cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
        // jobs() on the processor and jobSummaries() across the network must both list 4.
        h.assertTrue(cpu.jobs().size() == 4 && n.crafting().jobSummaries().size() == 4, "4 jobs listed");
        // A ProcessorMenu built around the processor reports used() and capacity() as 4 of 4.
        ProcessorMenu menu = new ProcessorMenu(1,
                h.makeMockPlayer(GameType.SURVIVAL).getInventory(), cpu);
        h.assertTrue(menu.used() == 4 && menu.capacity() == 4, "processor screen shows 4/4");

        // They must all survive a reload.
        CompoundTag tag = cpu.saveWithoutMetadata(h.getLevel().registryAccess());
        // The processor's tag from saveWithoutMetadata is read back into the same instance through
        // NbtBridge.input with the level's registries.
        cpu.loadWithComponents(NbtBridge.input(tag, h.getLevel().registryAccess()));
        h.assertTrue(cpu.jobs().size() == 4, "all 4 jobs survive save/load");

        h.succeedWhen(() -> {
            // 4 jobs × 4 planks = 16 planks. Each job uses one log, so 8 − 4 = 4 logs are left.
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

        // A job for 4 planks takes one log from storage when it starts.
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L,
                null) instanceof CraftingService.SubmitResult.Started, "job starts");
        // The assembler is removed right after the job starts, so the job cannot finish by
        // crafting before its saved data is altered.
        h.setBlock(new BlockPos(3, 1, 0), Blocks.AIR);
        h.assertTrue(count(c[0], Items.OAK_LOG) == 7,
                "the job took 1 log, chest has " + count(c[0], Items.OAK_LOG));

        // Simulate the removed mod: the saved job now points at nothing.
        CompoundTag tag = cpu.saveWithoutMetadata(h.getLevel().registryAccess());
        // Takes the first compound in the saved 'jobs' list. getListOrEmpty and getCompoundOrEmpty
        // give empty values instead of throwing when an entry is absent.
        CompoundTag job = tag.getListOrEmpty("jobs").getCompoundOrEmpty(0);
        // The job's target is overwritten with an id in a namespace that is not registered.
        job.putString("target", "removedmod:gone");
        // The altered tag is loaded back into the same processor.
        cpu.loadWithComponents(NbtBridge.input(tag, h.getLevel().registryAccess()));
        // After loading, the job must still be in the list with exactly one entry, not removed.
        h.assertTrue(cpu.jobs().size() == 1, "the damaged job is kept, not dropped");

        h.succeedWhen(() -> {
            // 8 logs again means the one log held by the damaged job went back to storage.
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
        // An elite processor at (2,1,2) joins through the basic processor at (2,1,1).
        h.setBlock(new BlockPos(2, 1, 2), (Block) NexusBlocks.CRAFTING_PROCESSOR_ELITE.get());
        Network n = network(h, new BlockPos(2, 1, 0));

        n.crafting().submit(ItemKey.of(Items.OAK_PLANKS), 4L, null);
        CraftingProcessorBlockEntity basic = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
        CraftingProcessorBlockEntity elite = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 2));
        // The first job goes to the elite processor, and the basic one stays idle.
        h.assertTrue(elite.jobs().size() == 1 && basic.isIdle(),
                "the elite processor (16 slots) takes the job first");
        // tier().jobs is 16 for the elite tier, against room for a single job on the basic tier in
        // basicProcessorRunsOneJob.
        h.assertTrue(elite.tier().jobs == 16, "elite = 16 jobs");
        h.succeed();
    }

    // ---- Router controller + AE2 interop ----

    private static boolean ae2() {
        // Tests that need the ae2 mod check this first and pass at once without it.
        return ModList.get().isLoaded("ae2");
    }

    private static Block block(String id) {
        // Identifier.parse takes a full namespace:path id, which is looked up in the block
        // registry.
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }

    private static ItemStack item(String id) {
        // Looks the id up in the item registry and wraps it in a one-item stack. The ItemLike cast
        // picks the ItemStack constructor.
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
        // The drive at (0,2,1) with a basic cell gives the router's network its storage.
        DriveBlockEntity d = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 2, 1));
        d.cells().setStackInSlot(0, new ItemStack((ItemLike) NexusItems.CELLS.get(CellTier.BASIC).get()));
        // The router at (1,2,1) sits next to the drive and becomes a member of the same network.
        h.setBlock(new BlockPos(1, 2, 1), (Block) NexusBlocks.ROUTER_CONTROLLER.get());

        Network n = network(h, new BlockPos(1, 2, 1));
        // 10 diamonds are stored, one item type.
        n.storage().insert(ItemKey.of(Items.DIAMOND), 10L, false);

        RouterControllerBlockEntity r = (RouterControllerBlockEntity) Tests.be(h, new BlockPos(1, 2, 1));
        // exposure().itemHandler is the IItemHandler the router presents to other blocks.
        IItemHandler handler = r.exposure().itemHandler;
        // With one stored type the handler has 2 slots: slot 0 shows all 10 diamonds, and slot 1
        // is empty for inserting.
        h.assertTrue(handler.getSlots() == 2
                && handler.getStackInSlot(0).is(Items.DIAMOND)
                && handler.getStackInSlot(0).getCount() == 10, "one slot per item type + one empty slot");

        // Insert through the router.
        h.assertTrue(handler.insertItem(1, new ItemStack(Items.GOLD_INGOT, 5), false).isEmpty(),
                "insert through the router");
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.GOLD_INGOT)) == 5L, "gold reached the network");

        // Inside a BridgeGuard scope the router shows nothing => no capability loops.
        h.assertTrue(BridgeGuard.run(
                () -> handler.getSlots() == 1 && handler.getStackInSlot(0).isEmpty()),
                "inside a bridge call the router shows nothing (no loops)");

        // A hopper under the router pulls items out of the network.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.HOPPER);
        h.succeedWhen(() -> {
            // The hopper at (1,1,1), below the router, is read on each attempt.
            HopperBlockEntity hopper = (HopperBlockEntity) (Object) Tests.be(h, new BlockPos(1, 1, 1));
            int got = 0;
            // Adds up all the hopper's slots.
            for (int i = 0; i < hopper.getContainerSize(); i++) got += hopper.getItem(i).getCount();
            // What is left in the network is diamonds plus gold. From 10 + 5 = 15 at the start,
            // hopper plus network must total 15, and the hopper must hold at least 3.
            long left = n.storage().computeInventory().get(ItemKey.of(Items.DIAMOND))
                    + n.storage().computeInventory().get(ItemKey.of(Items.GOLD_INGOT));
            h.assertTrue(got >= 3, "hopper pulled items from the network, has " + got);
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

        // 1k item and fluid cells from the ae2 mod, looked up by id.
        ItemStack itemCell = item("ae2:item_storage_cell_1k");
        ItemStack fluidCell = item("ae2:fluid_storage_cell_1k");
        // isCell is a static check on the stack, with no drive instance needed.
        h.assertTrue(DriveBlockEntity.isCell(itemCell) && DriveBlockEntity.isCell(fluidCell),
                "AE2 cells accepted by the Drive");

        drive.cells().setStackInSlot(0, itemCell);
        drive.cells().setStackInSlot(1, fluidCell);
        Network n = network(h, new BlockPos(1, 1, 1));

        // The AE2 cells join the NEXUS network as storage.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 100L, false) == 100L,
                "100 iron into the AE2 item cell");
        FluidKey water = FluidKey.of(Fluids.WATER);
        // 5000 mB of water go into the fluid cell in slot 1.
        h.assertTrue(n.fluids().insert(water, 5000L, false) == 5000L, "5 buckets into the AE2 fluid cell");
        h.assertTrue(n.storage().extract(ItemKey.of(Items.IRON_INGOT), 30L, false) == 30L, "extract from the AE2 cell");

        // And they leave again: the cells come out of the Drive and keep their contents.
        ItemStack moved = drive.cells().extractItem(0, 1, false);
        // With the cell gone, the 100 − 30 = 70 iron leave the network as well.
        h.assertTrue(n.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)) == 0L,
                "cell removed: its items left the network");

        // A second drive at (1,1,3) starts a separate network for the moved cell.
        h.setBlock(new BlockPos(1, 1, 3), (Block) NexusBlocks.DRIVE.get());
        DriveBlockEntity other = (DriveBlockEntity) Tests.be(h, new BlockPos(1, 1, 3));
        other.cells().setStackInSlot(0, moved);
        // The moved cell brings its 70 iron into the new drive's network.
        h.assertTrue(network(h, new BlockPos(1, 1, 3)).storage().computeInventory()
                .get(ItemKey.of(Items.IRON_INGOT)) == 70L, "70 iron still inside the AE2 cell");
        // The fluid cell in slot 1 was never touched, so the first network still reports 5000 mB.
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
        // The drive at (0,1,1) and the router at (1,1,1) form the network under test; 7 emeralds
        // are stored there.
        DriveBlockEntity nexusDrive = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 1, 1));
        nexusDrive.cells().setStackInSlot(0, new ItemStack((ItemLike) NexusItems.CELLS.get(CellTier.BASIC).get()));
        h.setBlock(new BlockPos(1, 1, 1), (Block) NexusBlocks.ROUTER_CONTROLLER.get());
        Network n = network(h, new BlockPos(0, 1, 1));
        n.storage().insert(ItemKey.of(Items.EMERALD), 7L, false);

        // An AE2 item cell holding 30 iron, filled in a second NEXUS drive and
        // taken out again.
        h.setBlock(new BlockPos(0, 1, 4), (Block) NexusBlocks.DRIVE.get());
        // A separate temporary drive at (0,1,4) is used to fill the ae2 item cell.
        DriveBlockEntity temp = (DriveBlockEntity) Tests.be(h, new BlockPos(0, 1, 4));
        temp.cells().setStackInSlot(0, item("ae2:item_storage_cell_1k"));
        // 30 iron go in through the temporary drive's network, and extractItem then takes the
        // filled cell out.
        network(h, new BlockPos(0, 1, 4)).storage().insert(ItemKey.of(Items.IRON_INGOT), 30L, false);
        ItemStack cell = temp.cells().extractItem(0, 1, false);

        // An AE2 network next to the router: a Drive and an energy cell to power it.
        h.setBlock(new BlockPos(2, 1, 1), block("ae2:drive"));
        h.setBlock(new BlockPos(3, 1, 1), block("ae2:creative_energy_cell"));
        // Caps.items fetches the item handler of the block at the world position, with a null
        // side.
        IItemHandler ae2Drive = Caps.items(h.getLevel(), h.absolutePos(new BlockPos(2, 1, 1)), null);
        // insertItem returns the remainder, and empty means the drive took the cell.
        h.assertTrue(ae2Drive != null && ae2Drive.insertItem(0, cell, false).isEmpty(), "cell inserted into the AE2 drive");

        RouterControllerBlockEntity r = (RouterControllerBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        h.succeedWhen(() -> {
            // The network is looked up anew on each attempt.
            Network net = network(h, new BlockPos(0, 1, 1));
            // KeyCounterView wraps the counter so amounts can be read by Item.
            KeyCounterView inv = new KeyCounterView(net.storage().computeInventory());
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
            h.assertTrue(Ae2Compat.ae2Amount(r, new ItemStack(Items.IRON_INGOT)) == 20L, "AE2 now has 20");
        });
    }

    /** Reads item amounts from a key counter. */
    private record KeyCounterView(KeyCounter c) {
        /**
         * Turns the Item into an ItemKey before reading, so a missing item reads as the counter's
         * value for an absent key.
         */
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
        // A basic fluid cell in slot 1 sits next to the item cell in slot 0, and it must add
        // nothing to the cobblestone simulation.
        d.cells().setStackInSlot(1, new ItemStack((ItemLike) NexusItems.FLUID_CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 1));

        // Put 100 cobblestone into the item cell.
        n.storage().insert(ItemKey.of(Items.COBBLESTONE), 100L, false);
        // The room left in the item cell once 100 cobblestone are stored.
        long room = CellTier.BASIC.capacity() - 100L;

        // Simulating 1,000,000 must return exactly capacity − 100, neither more nor less.
        long sim = n.storage().insert(ItemKey.of(Items.COBBLESTONE), 1_000_000L, true);
        h.assertTrue(sim == room, "a cell that already holds the item is offered it once: " + sim + " != " + room);
        // The real insert of the same amount must store exactly what the simulation promised.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.COBBLESTONE), 1_000_000L, false) == room,
                "real insert matches the simulation");

        FluidKey water = FluidKey.of(Fluids.WATER);
        long cap = NexusItems.FLUID_CELLS.get(CellTier.BASIC).get().capacity();
        n.fluids().insert(water, 1000L, false);
        // The same check for fluids: after 1000 mB, a simulated 100,000,000 mB returns exactly
        // capacity − 1000.
        h.assertTrue(n.fluids().insert(water, 100_000_000L, true) == cap - 1000L, "same for fluids");
        h.succeed();
    }

    // ---- machines and processing ----

    /** Plug a Machine Feeder part into a cable next to a furnace: the part runs the machine on crafting jobs. */
    @GameTest(template = "empty", timeoutTicks = 900)
    public static void machineFeederPartRunsFurnace(GameTestHelper h) {
        // Sand + coal to smelt glass, through a Machine Feeder part.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0),
                new ItemStack(Items.SAND, 3), new ItemStack(Items.COAL, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        // A plain vanilla furnace at (4,1,0), east of the cable the feeder goes on.
        h.setBlock(new BlockPos(4, 1, 0), Blocks.FURNACE);

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        h.assertTrue(cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder part attached");

        var feeder = cable.part(Direction.EAST).feeder;
        // A non-null feeder means the part created its feeder logic. More than 10 auto patterns
        // shows the furnace's recipes were read.
        h.assertTrue(feeder != null && feeder.autoPatternCount() > 10, "furnace recipes recognised by the part");

        var n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "glass craftable through the part");
        var result = n.crafting().submit(ItemKey.of(Items.GLASS), 3L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "glass job starts: " + result);

        h.succeedWhen(() -> {
            AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) (Object) Tests.be(h, new BlockPos(4, 1, 0));
            // The message adds the furnace slots, the feeder's busy and hasMachine flags and the
            // remaining sand, so a stuck run can be seen.
            h.assertTrue(count(store, Items.GLASS) == 3,
                    "3 glass back through the feeder part, has " + count(store, Items.GLASS)
                            + " furnace=" + furnace.getItem(0) + "/" + furnace.getItem(1) + "/" + furnace.getItem(2)
                            + " busy=" + feeder.isBusy() + " machine=" + feeder.hasMachine()
                            + " sand=" + count(store, Items.SAND));
            var cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");

            // Removing the part gives it back as an item and takes its recipes off the network.
            var removed = cable.removePart(Direction.EAST, h.getLevel());
            h.assertTrue(removed.is(NexusItems.MACHINE_FEEDER.get()), "the part comes back as an item");
            // Once the part is gone, glass is no longer craftable: the recipes existed only
            // through the part.
            h.assertTrue(!network(h, new BlockPos(2, 1, 0)).crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                    "recipes gone with the part");
        });
    }

    // ---- custom machines ----

    private static MachineBlockEntity machine(GameTestHelper h, BlockPos pos, Block block, int energy) {
        // Places a machine block and sets its stored energy directly. energy 0 makes an unpowered
        // machine.
        h.setBlock(pos, block);
        MachineBlockEntity be = (MachineBlockEntity) Tests.be(h, pos);
        be.energy().set(energy);
        return be;
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void refinerNeedsPowerAndMakesDust(GameTestHelper h) {
        // The unpowered refiner keeps its input but must never produce anything.
        var unpowered = machine(h, new BlockPos(0, 1, 0), NexusBlocks.REFINER.get(), 0);
        var powered = machine(h, new BlockPos(2, 1, 0), NexusBlocks.REFINER.get(), 20_000);

        // Automation: raw nexite in, useless items refused; output pull-only.
        var rawIn = unpowered.automation.insertItem(0, new ItemStack(NexusItems.RAW_NEXITE.get()), false);
        h.assertTrue(rawIn.isEmpty(), "raw nexite accepted");
        // A simulated dirt insert returns a non-empty remainder, so dirt is refused.
        h.assertTrue(!powered.automation.insertItem(0, new ItemStack(Items.DIRT), true).isEmpty(), "useless items refused");
        // The powered refiner gets one raw nexite to work on.
        powered.automation.insertItem(0, new ItemStack(NexusItems.RAW_NEXITE.get()), false);

        h.succeedWhen(() -> {
            h.assertTrue(powered.items().getStackInSlot(powered.outputSlot()).is(NexusItems.NEXITE_DUST.get())
                            && powered.items().getStackInSlot(powered.outputSlot()).getCount() == 2,
                    "2 dust from 1 raw nexite");
            // 20000 − 20 × 160 = 16800. The test expects exactly 3200 FE for the one operation, 20
            // FE per tick.
            h.assertTrue(powered.energy().getEnergyStored() == 20_000 - 20 * 160, "used 20 FE per tick");
            h.assertTrue(unpowered.items().getStackInSlot(unpowered.outputSlot()).isEmpty(), "no power, no work");
            // Extracting from the output slot through automation gives both dust.
            h.assertTrue(powered.automation.extractItem(powered.outputSlot(), 64, false).getCount() == 2,
                    "output can be pulled out");
            // Extracting input slot 0 through automation gives nothing, even though the unpowered
            // refiner still holds raw nexite there.
            h.assertTrue(unpowered.automation.extractItem(0, 64, true).isEmpty(), "inputs cannot be pulled out");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 500)
    public static void chipPressMakesLogicChip(GameTestHelper h) {
        // The press starts with 20,000 FE, so it needs no generator.
        var press = machine(h, new BlockPos(0, 1, 0), NexusBlocks.CHIP_PRESS.get(), 20_000);

        press.automation.insertItem(0, new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 2), false);
        // Simulating a redstone insert into slot 0 returns the full 1 as remainder, because slot 0
        // takes crystals only.
        h.assertTrue(press.automation.insertItem(0, new ItemStack(Items.REDSTONE), true).getCount() == 1, "slot 0 holds crystals only");
        // ItemHandlerHelper.insertItem tries the handler's slots in turn, so the redstone lands in
        // slot 1 instead of the crystal slot.
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(press.automation, new ItemStack(Items.REDSTONE, 2), false);
        h.assertTrue(press.items().getStackInSlot(0).getCount() == 2 && press.items().getStackInSlot(1).is(Items.REDSTONE),
                "different items go to different slots");

        // 2 crystals and 2 redstone become 2 logic chips in the output slot.
        h.succeedWhen(() -> h.assertTrue(press.items().getStackInSlot(press.outputSlot()).is(NexusItems.LOGIC_PROCESSOR.get())
                && press.items().getStackInSlot(press.outputSlot()).getCount() == 2, "2 logic chips pressed"));
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void generatorPowersMachine(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.GENERATOR.get());
        var gen = (GeneratorBlockEntity) Tests.be(h, new BlockPos(0, 1, 0));
        // One coal into the generator's slot 0 as fuel.
        gen.items().insertItem(0, new ItemStack(Items.COAL), false);

        // The refiner starts with 0 energy next to the generator, so it can only run on power from
        // the generator.
        var refiner = machine(h, new BlockPos(1, 1, 0), NexusBlocks.REFINER.get(), 0);
        // Cobblestone goes into the refiner, and the test expects gravel once power arrives.
        refiner.automation.insertItem(0, new ItemStack(Items.COBBLESTONE), false);

        h.succeedWhen(() -> {
            h.assertTrue(refiner.items().getStackInSlot(refiner.outputSlot()).is(Items.GRAVEL), "gravel made with generator power");
            h.assertTrue(gen.items().getStackInSlot(0).isEmpty(), "coal burnt");
            // The generator shows its LIT block-state property while burning.
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0)).getValue(MachineBlock.LIT), "generator lit while burning");
        });
    }

    // ---- world: ore ----

    @GameTest(template = "empty")
    public static void nexiteOreDropsAndGenerates(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.NEXITE_ORE.get());
        var ore = h.getBlockState(new BlockPos(0, 1, 0));
        // The ore must be tagged for a pickaxe and a stone-tier tool.
        h.assertTrue(ore.is(BlockTags.MINEABLE_WITH_PICKAXE) && ore.is(BlockTags.NEEDS_STONE_TOOL), "pickaxe, stone tier");

        // getDrops with no block entity, no entity and an iron pickaxe gives what mining would
        // drop.
        java.util.List<ItemStack> drops = Block.getDrops(ore, h.getLevel(), h.absolutePos(new BlockPos(0, 1, 0)),
                null, null, new ItemStack(Items.IRON_PICKAXE));
        // Exactly one stack, and it is raw nexite.
        h.assertTrue(drops.size() == 1 && drops.get(0).is(NexusItems.RAW_NEXITE.get()), "drops raw nexite: " + drops);

        // The world generation is data-driven: the features and the biome modifiers must have loaded.
        var access = h.getLevel().registryAccess();
        // The placed feature and the biome modifier are both registered under
        // nexus_systems:nexite_ore.
        var id = net.minecraft.resources.Identifier.fromNamespaceAndPath("nexus_systems", "nexite_ore");
        h.assertTrue(access.lookupOrThrow(net.minecraft.core.registries.Registries.PLACED_FEATURE).containsKey(id),
                "placed feature loaded");
        h.assertTrue(access.lookupOrThrow(net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.BIOME_MODIFIERS)
                .containsKey(id), "biome modifier loaded");
        // At least two recipes of the PRESSING machine kind's recipe type must be loaded.
        h.assertTrue(dev.nexus.core.Recipes.byType(h.getLevel(),
                dev.nexus.machine.MachineKind.PRESSING.recipeType()).size() >= 2, "press recipes loaded");
        h.succeed();
    }

    // ---- integration: craft a chip through a press on the network ----

    /**
     * The whole loop: a Logic Chip is craftable because a chest on the network holds the
     * materials, a Machine Feeder part teaches the network the press recipes, the generator
     * powers the press, and the processor orchestrates. One job, no player involved.
     */
    @GameTest(template = "empty", timeoutTicks = 900)
    public static void nexusAutocraftsLogicChipWithPress(GameTestHelper h) {
        // 2 nexite crystals and 2 redstone, the inputs for 2 logic chips.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0),
                new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 2), new ItemStack(Items.REDSTONE, 2));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        // The chip press at (4,1,0) is placed without setting its energy. The generator beside it
        // is its power.
        h.setBlock(new BlockPos(4, 1, 0), NexusBlocks.CHIP_PRESS.get());
        h.setBlock(new BlockPos(4, 1, 1), NexusBlocks.GENERATOR.get());
        var gen = (GeneratorBlockEntity) Tests.be(h, new BlockPos(4, 1, 1));
        // One coal as the generator's fuel.
        gen.items().insertItem(0, new ItemStack(Items.COAL), false);

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        h.assertTrue(cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder part attached");
        var feeder = cable.part(Direction.EAST).feeder;
        // At least two press recipes must be recognised through the feeder.
        h.assertTrue(feeder.autoPatternCount() >= 2, "press recipes recognised: " + feeder.autoPatternCount());

        var n = network(h, new BlockPos(2, 1, 0));
        ItemKey chip = ItemKey.of(NexusItems.LOGIC_PROCESSOR.get());
        h.assertTrue(n.crafting().craftableKeys().contains(chip), "logic chip craftable through the press");

        // An order for 2 chips, the most the stock allows.
        var result = n.crafting().submit(chip, 2L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "chip job starts: " + result);

        h.succeedWhen(() -> {
            MachineBlockEntity press = (MachineBlockEntity) Tests.be(h, new BlockPos(4, 1, 0));
            // The message adds the press's three slots and its stored FE to show where a stuck job
            // stopped.
            h.assertTrue(count(store, NexusItems.LOGIC_PROCESSOR.get()) == 2,
                    "2 logic chips back in the network, has " + count(store, NexusItems.LOGIC_PROCESSOR.get())
                            + " press=" + press.items().getStackInSlot(0) + "/" + press.items().getStackInSlot(1)
                            + "/" + press.items().getStackInSlot(2) + " fe=" + press.energy().getEnergyStored());
            // Both inputs must be fully used: 0 redstone and 0 crystals left in the chest.
            h.assertTrue(count(store, Items.REDSTONE) == 0 && count(store, NexusItems.NEXITE_CRYSTAL.get()) == 0,
                    "inputs used");
            var cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    // ---- the infuser: Nexium and Silicon ----

    @GameTest(template = "empty", timeoutTicks = 600)
    public static void infuserMakesNexiumAndSilicon(GameTestHelper h) {
        var nexium = machine(h, new BlockPos(0, 1, 0), NexusBlocks.INFUSER.get(), 20_000);
        // ItemHandlerHelper.insertItem puts each ingredient into a slot that accepts it.
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(nexium.automation, new ItemStack(Items.IRON_INGOT), false);
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(nexium.automation, new ItemStack(NexusItems.NEXITE_DUST.get(), 2), false);

        var silicon = machine(h, new BlockPos(2, 1, 0), NexusBlocks.INFUSER.get(), 20_000);
        // The second infuser gets 2 red sand and charcoal for silicon.
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(silicon.automation, new ItemStack(Items.RED_SAND, 2), false);
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(silicon.automation, new ItemStack(Items.CHARCOAL), false);

        h.succeedWhen(() -> {
            // Iron plus 2 nexite dust must give a Nexium ingot in the first infuser's output slot.
            h.assertTrue(nexium.items().getStackInSlot(nexium.outputSlot()).is(NexusItems.NEXIUM_INGOT.get()),
                    "iron + 2 nexite dust = Nexium Ingot");
            h.assertTrue(silicon.items().getStackInSlot(silicon.outputSlot()).is(NexusItems.SILICON.get()),
                    "2 red sand + charcoal = Silicon");
        });
    }

    // ---- the whole chain from raw materials ----

    /**
     * An order for a Quantum Chip with only raw materials in a chest: the network finds the
     * recipe chain through the infuser and the press, each taught to the network by a Machine
     * Feeder part, and the chest ends up with the chip.
     */
    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void networkCraftsQuantumChipFromRawMaterials(GameTestHelper h) {
        // One stack per slot of each raw material, and no intermediate item is stocked.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0),
                new ItemStack(Items.IRON_INGOT),
                new ItemStack(NexusItems.NEXITE_DUST.get(), 2),
                new ItemStack(Items.SAND, 2),
                new ItemStack(Items.COAL),
                new ItemStack(NexusItems.NEXITE_CRYSTAL.get()),
                new ItemStack(NexusItems.VOIDITE_INGOT.get()));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        // A second branch: cables at (2,1,2) and (3,1,2) reach the press at (4,1,2).
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 2), NexusBlocks.CABLE.get());
        // Both machines start with 20,000 FE, so no generator is placed.
        var infuser = machine(h, new BlockPos(4, 1, 0), NexusBlocks.INFUSER.get(), 20_000);
        var press = machine(h, new BlockPos(4, 1, 2), NexusBlocks.CHIP_PRESS.get(), 20_000);

        CableBlockEntity c1 = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        CableBlockEntity c2 = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 2));
        // Each machine gets its own feeder on the east face of its cable.
        h.assertTrue(c1.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder on the infuser");
        h.assertTrue(c2.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder on the press");

        var n = network(h, new BlockPos(2, 1, 0));
        ItemKey quantumChip = ItemKey.of(NexusItems.QUANTUM_CHIP.get());
        // craftableKeys must already include the chip, through the infuser and press recipes.
        h.assertTrue(n.crafting().craftableKeys().contains(quantumChip),
                "the Quantum Chip is craftable from raw materials");

        CraftingService.SubmitResult result = n.crafting().submit(quantumChip, 1L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "the whole chain starts: " + result);

        h.succeedWhen(() -> {
            // The message lists the infuser and press slots, so a stuck chain shows which step
            // stopped.
            h.assertTrue(count(store, NexusItems.QUANTUM_CHIP.get()) == 1,
                    "1 Quantum Chip in the chest, infuser "
                            + infuser.items().getStackInSlot(0) + "/" + infuser.items().getStackInSlot(1)
                            + "/" + infuser.items().getStackInSlot(2)
                            + " press " + press.items().getStackInSlot(0) + "/"
                            + press.items().getStackInSlot(1) + "/" + press.items().getStackInSlot(2));
            // Every raw stack must be fully used; count returns 0 once none are left.
            for (net.minecraft.world.item.Item used : new net.minecraft.world.item.Item[]{
                    Items.IRON_INGOT, NexusItems.NEXITE_DUST.get(), Items.SAND, Items.COAL,
                    NexusItems.NEXITE_CRYSTAL.get(), NexusItems.VOIDITE_INGOT.get()}) {
                h.assertTrue(count(store, used) == 0, "all raw materials used: " + used);
            }
            var cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    // ---- the tablet pages ----

    @GameTest(template = "empty")
    public static void tabletPagesAreConsistent(GameTestHelper h) {
        // Maps each language code to its set of page ids, compared at the end.
        java.util.Map<String, java.util.Set<String>> ids = new java.util.HashMap<>();
        for (String lang : new String[] {"en_us", "pt_br"}) {
            // Page files are read from the classpath at /assets/nexus_systems/tablet/<lang>.json.
            // A missing file fails the assertion right below.
            java.io.InputStream in = NexusGameTests.class
                    .getResourceAsStream("/assets/nexus_systems/tablet/" + lang + ".json");
            h.assertTrue(in != null, "pages for " + lang);
            // Gson parses the file as UTF-8. The root must be an object with a "pages" array.
            com.google.gson.JsonObject root = com.google.gson.JsonParser
                    .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // The first pass collects every page id, so a link to a page later in the file is
            // checked against the full set.
            java.util.Set<String> pages = new java.util.HashSet<>();
            for (com.google.gson.JsonElement p : root.getAsJsonArray("pages")) {
                pages.add(p.getAsJsonObject().get("id").getAsString());
            }
            ids.put(lang, pages);

            for (com.google.gson.JsonElement p : root.getAsJsonArray("pages")) {
                com.google.gson.JsonObject page = p.getAsJsonObject();
                // The page is turned back into a JSON string, so the token patterns below search
                // all of its fields at once.
                String text = page.toString();

                // Each page's icon must be a registered item id.
                h.assertTrue(itemExists(page.get("icon").getAsString()),
                        lang + ": icon of " + page.get("id"));

                // Every {item:...} token is a real item.
                java.util.regex.Matcher items = java.util.regex.Pattern
                        .compile("\\{item:([a-z0-9_:]+)\\}").matcher(text);
                while (items.find()) {
                    h.assertTrue(itemExists(items.group(1)),
                            lang + ": unknown item " + items.group(1) + " in " + page.get("id"));
                }
                // Every {link:...} token points to a page that exists.
                java.util.regex.Matcher links = java.util.regex.Pattern
                        .compile("\\{link:([a-z0-9-]+)\\|").matcher(text);
                while (links.find()) {
                    h.assertTrue(pages.contains(links.group(1)),
                            lang + ": broken link " + links.group(1) + " in " + page.get("id"));
                }
                // Every recipe block shows a recipe that exists.
                for (com.google.gson.JsonElement b : page.getAsJsonArray("blocks")) {
                    com.google.gson.JsonObject block = b.getAsJsonObject();
                    if (!block.get("t").getAsString().equals("recipe")) continue;
                    String item = block.get("item").getAsString();
                    // Searches every loaded recipe, comparing Recipes.result's stack with the item
                    // parsed from the block's id.
                    boolean found = dev.nexus.core.Recipes.map(h.getLevel()).values().stream()
                            .anyMatch(r -> dev.nexus.core.Recipes.result(r.value(), h.getLevel())
                                    .is(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                            .getValue(net.minecraft.resources.Identifier.parse(item))));
                    h.assertTrue(found, lang + ": no recipe for " + item);
                }
            }
        }
        // Both languages must have exactly the same set of page ids.
        h.assertTrue(ids.get("en_us").equals(ids.get("pt_br")), "both languages have the same pages");
        // The Tablet item needs a recipe with the mod's id "tablet".
        h.assertTrue(dev.nexus.core.Recipes.byId(h.getLevel(), dev.nexus.NexusMod.id("tablet"))
                .isPresent(), "the Tablet has a recipe");
        h.succeed();
    }

    // --- cells ---

    /** Whether an item id is registered. */
    private static boolean itemExists(String id) {
        // tryParse returns null for a malformed id, so a bad token gives false instead of
        // throwing.
        Identifier rl = Identifier.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
    }

    @GameTest(template = "empty")
    public static void chemicalCellStoresChemicals(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        // The drive holds a single basic chemical cell.
        drive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.CHEMICAL_CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 1));
        // Chemical keys are made from string ids. The test runs whether or not a chemical mod is
        // loaded.
        ChemicalKey hydrogen = ChemicalKey.of("mekanism:hydrogen");
        ChemicalKey oxygen = ChemicalKey.of("mekanism:oxygen");
        // 20,000 hydrogen go in, then 5000 oxygen.
        h.assertTrue(n.chemicals().insert(hydrogen, 20_000, false) == 20_000, "20 buckets of hydrogen stored");
        h.assertTrue(n.chemicals().insert(oxygen, 5_000, false) == 5_000, "oxygen stored");
        h.assertTrue(n.chemicals().extract(hydrogen, 4_000, false) == 4_000, "4 buckets taken");
        // over capacity: only the free space is filled (21000 are used)
        long capacity = NexusItems.CHEMICAL_CELLS.get(CellTier.BASIC).get().capacity();
        // 20,000 + 5000 − 4000 = 21,000 used. Offering a full capacity of hydrogen returns exactly
        // capacity − 21,000.
        h.assertTrue(n.chemicals().insert(hydrogen, capacity, false) == capacity - 21_000,
                "never over capacity");
        // a chemical cell takes no fluids
        h.assertTrue(n.fluids().insert(FluidKey.of(Fluids.WATER), 1_000, false) == 0,
                "a chemical cell does not take fluids");
        NexusComponents.CellSummary summary = drive.cells().getStackInSlot(0)
                .get(NexusComponents.CELL_SUMMARY.get());
        // Once full, the summary's items() equals the capacity, and types() is 2.
        h.assertTrue(summary != null && summary.items() == capacity && summary.types() == 2,
                "cell summary updated");
        h.succeed();
    }

    // --- fluids ---

    /** Drive with a fluid cell and water in stock. */
    private static Network fluidNetworkWithWater(GameTestHelper h, long water) {
        // Builds the fluid drive at (1,1,1) and stores the given amount of water, asserting that
        // all of it went in.
        fluidDrive(h, new BlockPos(1, 1, 1));
        Network n = network(h, new BlockPos(1, 1, 1));
        h.assertTrue(n.fluids().insert(WATER, water, false) == water, "water stored");
        return n;
    }

    @GameTest(template = "empty")
    public static void portionsGoToTheFluidStorage(GameTestHelper h) {
        var drive = fluidDrive(h, new BlockPos(1, 1, 1));
        // A basic item cell goes in slot 1, next to the fluid cell in slot 0.
        drive.cells().setStackInSlot(1, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 1));
        // VirtualKeys.fluid wraps the water fluid as an ItemKey, so item storage calls can carry
        // it.
        ItemKey water = VirtualKeys.fluid(WATER);
        // water portions are stored as real water in the fluid cell, never in the item cell
        h.assertTrue(n.storage().insert(water, 3_000, false) == 3_000,
                "3000 mB of water portions stored");
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 3_000,
                "they are real water in the fluid cell");
        h.assertTrue(n.storage().computeInventory().get(water) == 3_000,
                "planning sees the water as a portion");
        // computeNativeInventory leaves the wrapped key out (0), while computeInventory reports
        // it.
        h.assertTrue(n.storage().computeNativeInventory().get(water) == 0,
                "other mods never see portions");
        NexusComponents.CellSummary summary = drive.cells().getStackInSlot(1)
                .get(NexusComponents.CELL_SUMMARY.get());
        // The item cell's summary is either missing or shows 0 items.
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
        // The feeder on the east face of (3,1,1) faces an empty cauldron at (4,1,1).
        MachineFeederLogic feeder = part(h, new BlockPos(3, 1, 1),
                PartType.MACHINE_FEEDER, Direction.EAST).feeder;
        h.setBlock(new BlockPos(4, 1, 1), Blocks.CAULDRON);
        // The processing pattern's input is the wrapped water key with amount 1000, so one bucket;
        // its output is 1 stone.
        feeder.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, VirtualKeys.fluid(WATER), 1_000)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
        // The network is looked up again after the pattern is set.
        n = network(h, new BlockPos(1, 1, 1));
        CraftingService.SubmitResult result = n.crafting().submit(ItemKey.of(Items.STONE), 1, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started,
                "job with a fluid input starts: " + result);
        // the drive must now have 3000 mB: the job has taken the water
        h.assertTrue(network(h, new BlockPos(1, 1, 1)).fluids().computeInventory().get(WATER) == 3_000,
                "the job took exactly 1 bucket of water");
        h.succeedWhen(() -> {
            BlockState cauldron = h.getBlockState(new BlockPos(4, 1, 1));
            // A full water cauldron (level 3) means the whole bucket was poured in.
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
        // 2500 mB as input, not a whole number of buckets.
        feeder.patterns().setStackInSlot(0, pattern(true,
                List.of(new EncodedPattern.Entry(0, VirtualKeys.fluid(WATER), 2_500)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
        n = network(h, new BlockPos(1, 1, 1));
        h.assertTrue(n.crafting().submit(ItemKey.of(Items.STONE), 1, null)
                instanceof CraftingService.SubmitResult.Started,
                "job starts");
        // 4000 − 2500 = 1500 mB stay in storage while the job holds the rest.
        h.assertTrue(n.fluids().computeInventory().get(WATER) == 1_500,
                "2.5 buckets are in the job");
        // destroying the processor (drops contents) must pour the water back
        CraftingProcessorBlockEntity cpu =
                Tests.be(h, new BlockPos(2, 1, 2));
        // dropContents is called directly on the processor, with its own position. The water the
        // job held must come back: 1500 + 2500 = 4000.
        cpu.dropContents(h.getLevel(), cpu.getBlockPos());
        h.assertTrue(network(h, new BlockPos(1, 1, 1)).fluids().computeInventory().get(WATER) == 4_000,
                "breaking the processor pours the water back");
        // a water capsule inserted from the terminal goes into the fluid storage
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        // A terminal panel at (1,1,0), north of the drive.
        TerminalMenu menu = terminal(h, new BlockPos(1, 1, 0), player);
        // capsule wraps the water key and 700 mB into a stack that goes on the cursor.
        menu.setCarried(VirtualKeys.capsule(VirtualKeys.fluid(WATER), 700));
        menu.handleAction(player, GridMenu.Action.INSERT_CARRIED, null);
        // The cursor empties, and 4000 + 700 = 4700 mB are stored.
        h.assertTrue(menu.getCarried().isEmpty()
                && network(h, new BlockPos(1, 1, 1)).fluids().computeInventory().get(WATER) == 4_700,
                "the capsule poured 700 mB into the network");
        h.succeed();
    }

    // --- stock sensor and production controller ---

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void stockSensorAndControllerCountFluids(GameTestHelper h) {
        // 5000 mB of water and no bucket items in storage.
        fluidNetworkWithWater(h, 5_000);
        // level emitter in item mode watching bucket items: none in storage -> off
        h.setBlock(new BlockPos(1, 1, 2), NexusBlocks.LEVEL_EMITTER.get());
        LevelEmitterBlockEntity sensor =
                Tests.be(h, new BlockPos(1, 1, 2));
        sensor.item().setItem(0, new ItemStack(Items.WATER_BUCKET));
        // Threshold 4000, which water can pass only when counted as fluid.
        sensor.setThreshold(4_000);
        // production controller with a water bucket, keep 1000
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.PRODUCTION_CONTROLLER.get());
        // The controller at (1,1,0) sits north of the drive.
        ProductionControllerBlockEntity controller = Tests.be(h, new BlockPos(1, 1, 0));
        controller.items().setItem(0, new ItemStack(Items.WATER_BUCKET));
        controller.setRule(0, 1_000, 2_000);
        // At tick 30, both still count water-bucket items, of which there are none. Both are then
        // toggled to contents mode.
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
        // By tick 80 the sensor must read 5000. Since 5000 ≥ 4000, its POWERED property is true,
        // and the controller's rule reports OK.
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
        // Five neutral cables in a row, x = 0 to 4.
        for (int x = 0; x <= 4; x++) {
            h.setBlock(new BlockPos(x, 1, 0), NexusBlocks.CABLE.get());
        }
        ServerLevel level = h.getLevel(); // recolor takes absolute positions via helper.absolutePos
        // same compares two positions' networks by identity with ==.
        BiFunction<Integer, Integer, Boolean> same =
                (a, b) -> network(h, new BlockPos(a, 1, 0)) == network(h, new BlockPos(b, 1, 0));
        // a red cable between neutral ones: still one network from end to end
        CableBlock.recolor(level, h.absolutePos(new BlockPos(2, 1, 0)), CableColor.RED);
        h.assertTrue(same.apply(0, 4), "a red cable between two neutral cables keeps one network");
        // blue next to red: the network splits
        CableBlock.recolor(level, h.absolutePos(new BlockPos(1, 1, 0)), CableColor.BLUE);
        h.assertTrue(!same.apply(0, 4), "blue next to red: two networks");
        // PipeBlock.EAST is the blue cable's arm toward the red one, and it must be false.
        h.assertTrue(!h.getBlockState(new BlockPos(1, 1, 0)).getValue(PipeBlock.EAST),
                "and no arm between blue and red");
        // a device links to a cable of any color
        h.setBlock(new BlockPos(3, 2, 0), NexusBlocks.DRIVE.get());
        // The drive above (3,1,0) shares that cable's network.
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
        // 37 diamonds, shown through the connector.
        chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, 37));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        // 1) an item monitor watching diamonds
        StockMonitorLogic monitor = part(h, new BlockPos(3, 1, 0),
                PartType.STOCK_MONITOR, Direction.NORTH).monitor;
        // watch with false counts the diamond item itself.
        monitor.watch(new ItemStack(Items.DIAMOND), false);
        // 2) a fluid monitor watching the water contents, in mB
        fluidDrive(h, new BlockPos(2, 1, 1));
        network(h, new BlockPos(2, 1, 1)).fluids().insert(WATER, 6_500, false);
        // The second monitor is on a cable above the fluid drive, at (2,2,1).
        StockMonitorLogic water = part(h, new BlockPos(2, 2, 1),
                PartType.STOCK_MONITOR, Direction.NORTH).monitor;
        water.watch(new ItemStack(Items.WATER_BUCKET), true); // isContents
        h.succeedWhen(() -> {
            // The item monitor must read 37, and the contents monitor must read 6500 mB with its
            // contents flag set.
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
        // chestItems go into the chest in slot order. With withStorage false the network has no
        // storage at all.
        chest(h, new BlockPos(0, 1, 0), chestItems);
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = Tests.be(h, new BlockPos(1, 1, 0));
        cable.addPart(Direction.WEST, type);
        if (withStorage) {
            h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.DRIVE.get());
            DriveBlockEntity drive = Tests.be(h, new BlockPos(2, 1, 0));
            drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        }
        // Returns the part on the cable's west face, which faces the chest.
        return cable.part(Direction.WEST);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void inverterCardImportsEverythingButTheFilter(GameTestHelper h) {
        // 10 dirt and 3 diamonds, with a drive to receive imports.
        CableBlockEntity.Part part = cardSetup(h, PartType.IMPORTER, true,
                new ItemStack(Items.DIRT, 10), new ItemStack(Items.DIAMOND, 3));
        part.transfer.filter().container().setItem(0, new ItemStack(Items.DIAMOND)); // filter: diamond
        // The inverter card in upgrade slot 0 reverses the filter, so everything except diamonds
        // is imported.
        part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.INVERTER_CARD.get()));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        h.succeedWhen(() -> {
            h.assertTrue(count(chest, Items.DIRT) == 0, "all dirt imported");
            h.assertTrue(count(chest, Items.DIAMOND) == 3, "diamonds (in the filter) stay");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fuzzyCardExportsDamagedTools(GameTestHelper h) {
        // An exporter with storage behind it and an empty chest to export into.
        CableBlockEntity.Part part = cardSetup(h, PartType.EXPORTER, true);
        // a damaged sword in stock; the filter holds a new one
        ItemStack worn = new ItemStack(Items.IRON_SWORD);
        // Damage 100 makes the worn sword a separate key from a new one.
        worn.setDamageValue(100);
        // The worn sword is inserted under its own key, damage included.
        network(h, new BlockPos(1, 1, 0)).storage().insert(ItemKey.of(worn), 1, false);
        // The filter holds an undamaged sword, which does not match the worn key exactly.
        part.transfer.filter().container().setItem(0, new ItemStack(Items.IRON_SWORD));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        // At tick 30 no sword has been exported; the fuzzy card is then added.
        h.runAfterDelay(30, () -> {
            h.assertTrue(count(chest, Items.IRON_SWORD) == 0,
                    "without the Fuzzy Card a new sword in the filter does not match the worn one");
            part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.FUZZY_CARD.get()));
        });
        // By tick 70, chest slot 0 holds the sword, still with damage 100.
        h.runAfterDelay(70, () -> {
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
        // At tick 30 all 64 cobblestone remain, since the network has nowhere to put them. A void
        // card is then added.
        h.runAfterDelay(30, () -> {
            h.assertTrue(count(chest, Items.COBBLESTONE) == 64,
                    "nowhere to put it: the items stay");
            part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.VOID_CARD.get()));
        });
        h.runAfterDelay(80, () -> {
            // By tick 80 the chest is empty: the importer took the cobblestone with the void card
            // in place.
            h.assertTrue(count(chest, Items.COBBLESTONE) == 0,
                    "Void Card: the excess is deleted, the farm never clogs");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void redstoneCardWaitsForSignal(GameTestHelper h) {
        CableBlockEntity.Part part = cardSetup(h, PartType.IMPORTER, true,
                new ItemStack(Items.SAND, 16));
        // A redstone card in upgrade slot 0 holds the importer back until it is powered.
        part.transfer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.REDSTONE_CARD.get()));
        ChestBlockEntity chest = Tests.be(h, new BlockPos(0, 1, 0));
        h.runAfterDelay(30, () -> {
            // At tick 30 all 16 sand remain; a redstone block is then placed on the cable.
            h.assertTrue(count(chest, Items.SAND) == 16, "no signal: nothing moves");
            h.setBlock(new BlockPos(1, 2, 0), Blocks.REDSTONE_BLOCK); // on top of the cable: powers it
        });
        h.runAfterDelay(90, () -> {
            // By tick 90 all sand has been imported.
            h.assertTrue(count(chest, Items.SAND) == 0, "with redstone it works");
            h.succeed();
        });
    }

    // --- substitution card at the Assembler ---

    /** A chest crafting pattern, with or without substitution. */
    private static ItemStack chestCard(boolean substitutes) {
        // Grid slots 0 to 8 except 4: eight planks around an empty centre, the chest recipe.
        List<EncodedPattern.Entry> in = new ArrayList<>();
        for (int slot : new int[]{0, 1, 2, 3, 5, 6, 7, 8}) {
            in.add(new EncodedPattern.Entry(slot, ItemKey.of(Items.OAK_PLANKS), 1));
        }
        ItemStack stack = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        // The four-argument EncodedPattern constructor adds the substitutes flag after the
        // outputs.
        stack.set(NexusComponents.ENCODED_PATTERN.get(), new EncodedPattern(false, in,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.CHEST), 1)),
                substitutes));
        return stack;
    }

    private static ChestBlockEntity substituteSetup(GameTestHelper h, boolean substitutes,
                                                    ItemStack... planks) {
        // The planks passed in fill the chest that sits behind the connector.
        ChestBlockEntity chest = chest(h, new BlockPos(0, 1, 0), planks);
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST); // pull the planks into the network
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        AssemblerBlockEntity assembler =
                Tests.be(h, new BlockPos(3, 1, 0));
        // Pattern slot 0 holds the chest card with the given substitutes flag.
        assembler.patterns().setStackInSlot(0, chestCard(substitutes));
        return chest;
    }

    // ---------------------------------------------------------------- substitutes

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void substitutesCraftWithOtherPlanks(GameTestHelper h) {
        // 5 spruce + 2 birch + 1 oak = 8 planks, only one of them oak.
        ChestBlockEntity chest = substituteSetup(h, true,
                new ItemStack(Items.SPRUCE_PLANKS, 5), new ItemStack(Items.BIRCH_PLANKS, 2),
                new ItemStack(Items.OAK_PLANKS, 1));
        ItemKey chestKey = ItemKey.of(Items.CHEST);

        // card exato: só 1 tábua de carvalho, não planeia
        AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(3, 1, 0));
        // The exact card replaces the one set up: with 1 of the 8 oak planks needed, plan must
        // fail.
        assembler.patterns().setStackInSlot(0, chestCard(false));
        h.assertTrue(!network(h, new BlockPos(2, 1, 0)).crafting().plan(chestKey, 1).success(),
                "exact card: only 1 oak plank, does not plan");

        // com auto-substituição, as 8 tábuas misturadas fazem 1 baú
        assembler.patterns().setStackInSlot(0, chestCard(true));
        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingPlan plan = n.crafting().plan(chestKey, 1);
        // The message lists the missing keys if the mixed planks fail to plan.
        h.assertTrue(plan.success(), "with substitutes, mixed planks plan: missing " + plan.missing().keys());
        h.assertTrue(n.crafting().submit(chestKey, 1, null) instanceof CraftingService.SubmitResult.Started,
                "job starts");
        h.succeedWhen(() -> {
            h.assertTrue(count(chest, Items.CHEST) == 1, "a chest arrives");
            // All 8 planks of every kind are used up for the one chest.
            h.assertTrue(count(chest, Items.SPRUCE_PLANKS) + count(chest, Items.BIRCH_PLANKS)
                    + count(chest, Items.OAK_PLANKS) == 0, "made of the 8 mixed planks");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void substitutesMixAcrossSeveralCrafts(GameTestHelper h) {
        // 16 tábuas misturadas (7 spruce, 6 birch, 3 jungle) + stone: 2 baús
        ChestBlockEntity chest = substituteSetup(h, true,
                new ItemStack(Items.SPRUCE_PLANKS, 7), new ItemStack(Items.BIRCH_PLANKS, 6),
                new ItemStack(Items.JUNGLE_PLANKS, 3), new ItemStack(Items.STONE, 5));
        Network n = network(h, new BlockPos(2, 1, 0));
        ItemKey chestKey = ItemKey.of(Items.CHEST);
        // 3 chests × 8 = 24 planks needed against 16 in stock, so the plan fails.
        h.assertTrue(!n.crafting().plan(chestKey, 3).success(),
                "3 chests need 24 planks: only 16, not planned");
        // 2 × 8 = 16 uses every plank of the three kinds.
        h.assertTrue(n.crafting().submit(chestKey, 2, null) instanceof CraftingService.SubmitResult.Started,
                "2 chests from 16 mixed planks");
        h.succeedWhen(() -> {
            h.assertTrue(count(chest, Items.CHEST) == 2, "2 chests arrive");
            h.assertTrue(count(chest, Items.SPRUCE_PLANKS) + count(chest, Items.BIRCH_PLANKS)
                    + count(chest, Items.JUNGLE_PLANKS) == 0, "every plank used");
            // 5 stone stay in the chest, since stone is not a plank.
            h.assertTrue(count(chest, Items.STONE) == 5, "stone is not a plank: untouched");
        });
    }

    @GameTest(template = "empty")
    public static void substitutesSurviveSaveAndKeepOldCards(GameTestHelper h) {
        RegistryAccess registries = h.getLevel().registryAccess();
        ItemStack card = chestCard(true);
        // saveStack then parseStack is a full item round trip through NBT with the level's
        // registries.
        net.minecraft.nbt.Tag tag = NbtBridge.saveStack(card, registries);
        ItemStack back = NbtBridge.parseStack(registries, (net.minecraft.nbt.CompoundTag) tag);
        h.assertTrue(back.get(NexusComponents.ENCODED_PATTERN.get()).substitutes(), "the flag is saved");
        // cartão de processamento nunca substitui
        h.assertTrue(!new EncodedPattern(true, chestCard(true).get(NexusComponents.ENCODED_PATTERN.get()).inputs(),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.CHEST), 1)), true).substitutes(),
                "processing cards never substitute");
        // cartão antigo (codec sem o campo) carrega como exato
        EncodedPattern old = EncodedPattern.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE,
                EncodedPattern.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE,
                        chestCard(false).get(NexusComponents.ENCODED_PATTERN.get())).getOrThrow()).getOrThrow();
        h.assertTrue(!old.substitutes(), "cards without the field load as exact");
        h.succeed();
    }

    // ---------------------------------------------------------------- parts no mundo

    /**
     * Cabo de teste com uma part montada a oeste. {@code withDrive} põe uma Unidade com uma
     * célula básica a leste.
     */
    private static CableBlockEntity.Part worldPart(GameTestHelper h,
                                                   dev.nexus.part.PartType type, boolean withDrive) {
        // The cable at (1,1,0) gets the part on its west face, facing (0,1,0), where the tests
        // place target blocks.
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        CableBlockEntity cable = Tests.be(h, new BlockPos(1, 1, 0));
        cable.addPart(Direction.WEST, type);
        if (withDrive) {
            h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.DRIVE.get());
            DriveBlockEntity drive = Tests.be(h, new BlockPos(2, 1, 0));
            drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        }
        return cable.part(Direction.WEST);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void blockBreakerStoresDrops(GameTestHelper h) {
        CableBlockEntity.Part part = worldPart(h, PartType.BLOCK_BREAKER, true);
        // The filter starts with dirt, so the stone placed next does not match.
        part.world.filter().container().setItem(0, new ItemStack(Items.DIRT));
        h.setBlock(new BlockPos(0, 1, 0), Blocks.STONE);

        // Reads the network's cobblestone count fresh on each call.
        java.util.function.LongSupplier cobble = () -> network(h, new BlockPos(1, 1, 0))
                .storage().computeInventory().get(ItemKey.of(Items.COBBLESTONE));

        // off-filter: não parte
        h.runAfterDelay(30, () -> {
            // At tick 30 the stone is still in place. The filter is then switched to stone.
            h.assertBlockPresent(Blocks.STONE, new BlockPos(0, 1, 0));
            part.world.filter().container().setItem(0, new ItemStack(Items.STONE));
        });
        // partir stone → 1 cobblestone na rede
        h.runAfterDelay(60, () -> {
            // By tick 60 the stone has broken into 1 cobblestone. The filter is then emptied and
            // iron ore placed.
            h.assertBlockPresent(Blocks.AIR, new BlockPos(0, 1, 0));
            h.assertTrue(cobble.getAsLong() == 1,
                    "stone breaks into 1 cobblestone in the network, has " + cobble.getAsLong());
            // With the filter slot emptied, the test expects iron ore to be broken as well.
            part.world.filter().container().setItem(0, ItemStack.EMPTY);
            h.setBlock(new BlockPos(0, 1, 0), Blocks.IRON_ORE);
        });
        // partir iron ore → acaba em raw iron na rede
        h.runAfterDelay(90, () -> {
            h.assertBlockPresent(Blocks.AIR, new BlockPos(0, 1, 0));
            // At least one raw iron, since ore drops can be more than one.
            h.assertTrue(network(h, new BlockPos(1, 1, 0)).storage().computeInventory()
                    .get(ItemKey.of(Items.RAW_IRON)) >= 1, "iron ore gives raw iron");
            // A chest is placed last, and by tick 130 it must still be there.
            h.setBlock(new BlockPos(0, 1, 0), Blocks.CHEST);
        });
        // o baú fica no lugar
        h.runAfterDelay(130, () -> {
            h.assertBlockPresent(Blocks.CHEST, new BlockPos(0, 1, 0));
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void blockBreakerWaitsWhenFull(GameTestHelper h) {
        // sem Unidade: não tem onde guardar — não parte o bloco
        worldPart(h, PartType.BLOCK_BREAKER, false);
        h.setBlock(new BlockPos(0, 1, 0), Blocks.STONE);
        h.runAfterDelay(50, () -> {
            h.assertBlockPresent(Blocks.STONE, new BlockPos(0, 1, 0));
            // No item entities within 4 blocks of the structure origin.
            h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class,
                            new net.minecraft.world.phys.AABB(h.absolutePos(BlockPos.ZERO)).inflate(4))
                    .isEmpty(), "nowhere to store: the stone stays and nothing drops");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 150)
    public static void blockPlacerUsesNetworkBlocks(GameTestHelper h) {
        CableBlockEntity.Part part = worldPart(h, PartType.BLOCK_PLACER, true);
        // a rede tem logs e diamantes; a part só pode "pôr" o que o filtro autoriza
        var n = network(h, new BlockPos(1, 1, 0));
        // 3 oak logs and 5 diamonds in storage.
        n.storage().insert(ItemKey.of(Items.OAK_LOG), 3, false);
        n.storage().insert(ItemKey.of(Items.DIAMOND), 5, false);
        // Filter slot 0 is diamond and slot 1 is oak log; only the log can be placed as a block.
        part.world.filter().container().setItem(0, new ItemStack(Items.DIAMOND));
        part.world.filter().container().setItem(1, new ItemStack(Items.OAK_LOG));
        h.runAfterDelay(60, () -> {
            h.assertBlockPresent(Blocks.OAK_LOG, new BlockPos(0, 1, 0));
            var now = network(h, new BlockPos(1, 1, 0));
            // 3 − 1 = 2 logs: once one log fills (0,1,0) there is no room for another.
            h.assertTrue(now.storage().computeInventory().get(ItemKey.of(Items.OAK_LOG)) == 2,
                    "exactly 1 log used, the space is taken now");
            h.assertTrue(now.storage().computeInventory().get(ItemKey.of(Items.DIAMOND)) == 5,
                    "a diamond is not a block: never placed or taken");
            h.succeed();
        });
    }

    // ---------------------------------------------------------------- cabos coloridos

    @GameTest(template = "empty")
    public static void coloredCableItemsPlaceDropAndPick(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer player = h.makeMockServerPlayerInLevel();
        // The red coloured-cable item, taken from the COLORED_CABLES map by colour.
        dev.nexus.item.ColoredCableItem red =
                NexusItems.COLORED_CABLES.get(dev.nexus.block.CableColor.RED).get();
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));

        // colocar o item vermelho no mundo
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(red, 4);
        // A hit on the UP face at the centre of the target's world position.
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(at),
                Direction.UP, at, false);
        net.minecraft.world.item.context.BlockPlaceContext ctx =
                new net.minecraft.world.item.context.BlockPlaceContext(h.getLevel(), player,
                        net.minecraft.world.InteractionHand.MAIN_HAND, stack, hit);
        // place is called on the item directly with a BlockPlaceContext built for the main hand.
        red.place(ctx);
        net.minecraft.world.level.block.state.BlockState state = h.getLevel().getBlockState(at);
        // The placed block is the plain cable block with COLOR set to RED.
        h.assertTrue(state.is(NexusBlocks.CABLE.get()) && state.getValue(dev.nexus.block.CableBlock.COLOR)
                == dev.nexus.block.CableColor.RED, "the red cable item places a red cable: " + state);

        // partir deixa cair o item vermelho de volta
        java.util.List<net.minecraft.world.item.ItemStack> drops =
                net.minecraft.world.level.block.Block.getDrops(state, h.getLevel(), at, null);
        h.assertTrue(drops.size() == 1 && drops.get(0).is(red),
                "breaking it gives the red cable back: " + drops);

        // middle-click apanha o vermelho
        h.assertTrue(state.getCloneItemStack(h.getLevel(), at, false).is(red),
                "middle click picks the red cable");

        // o bloco continua a ter o cabo simples como item
        h.assertTrue(NexusBlocks.CABLE.get().asItem() == NexusItems.CABLE.get(),
                "the plain cable stays the block's item");
        // item vermelho tem nome próprio
        net.minecraft.network.chat.Component redName = new net.minecraft.world.item.ItemStack(red).getHoverName();
        // The red item's hover name contains "NEXUS" and differs from the plain cable's name.
        h.assertTrue(redName.getString().contains("NEXUS")
                && !redName.equals(new net.minecraft.world.item.ItemStack(NexusItems.CABLE.get()).getHoverName()),
                "own name: " + redName.getString());

        // e o cabo simples cai como simples
        net.minecraft.world.level.block.state.BlockState plain =
                NexusBlocks.CABLE.get().defaultBlockState();
        // The default state drops one plain cable.
        java.util.List<net.minecraft.world.item.ItemStack> plainDrops =
                net.minecraft.world.level.block.Block.getDrops(plain, h.getLevel(), at, null);
        h.assertTrue(plainDrops.size() == 1 && plainDrops.get(0).is(NexusItems.CABLE.get()),
                "a plain cable drops a plain cable: " + plainDrops);
        h.succeed();
    }

    // ---------------------------------------------------------------- cell filter

    /** Nº de itens (não tipos) que a célula na slot tem guardados. */
    private static long cellItems(DriveBlockEntity drive, int slot) {
        // Reads the cell's summary component. Returns 0 for an empty slot or a cell without a
        // summary yet.
        NexusComponents.CellSummary s =
                drive.cells().getStackInSlot(slot).get(NexusComponents.CELL_SUMMARY.get());
        return s == null ? 0 : s.items();
    }

    @GameTest(template = "empty")
    public static void filteredCellTakesItsItemsFirst(GameTestHelper h) {
        // duas células: a 1ª sem filtro, a 2ª só aceita ferro
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 0));
        // Slot 0 holds an open basic cell with no filter.
        drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        ItemStack ironCell = new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get());
        List<ItemStack> filter = new java.util.ArrayList<>();
        filter.add(new ItemStack(Items.IRON_INGOT));
        // CELL_FILTER holds the filter as ItemContainerContents built from the list, so this cell
        // takes iron only.
        ironCell.set(NexusComponents.CELL_FILTER.get(),
                net.minecraft.world.item.component.ItemContainerContents.fromItems(filter));
        drive.cells().setStackInSlot(1, ironCell);

        Network n = network(h, new BlockPos(1, 1, 0));
        // ferro vai inteiro para a célula filtrada, mesmo havendo outra aberta antes
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 40, false) == 40, "40 iron stored");
        // Slot 0 is open and comes first, yet all 40 iron land in slot 1.
        h.assertTrue(cellItems(drive, 1) == 40 && cellItems(drive, 0) == 0,
                "all iron went to the iron cell (slot 2), not the first one: " + cellItems(drive, 0)
                        + " / " + cellItems(drive, 1));
        // terra é recusada pela célula de ferro → vai para a aberta
        h.assertTrue(n.storage().insert(ItemKey.of(Items.DIRT), 7, false) == 7, "7 dirt stored");
        // Dirt goes to the open cell in slot 0, 7 of it, and slot 1 keeps 40.
        h.assertTrue(cellItems(drive, 0) == 7 && cellItems(drive, 1) == 40,
                "dirt is refused by the iron cell and goes to the open one");
        // retirar ferro continua a funcionar com o filtro
        h.assertTrue(n.storage().extract(ItemKey.of(Items.IRON_INGOT), 40, false) == 40,
                "iron comes back out normally");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void cellFilterMenuWritesTheCell(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        // The menu edits the cell held in the main hand; no block is involved.
        dev.nexus.menu.CellFilterMenu menu = new dev.nexus.menu.CellFilterMenu(1, player.getInventory(),
                net.minecraft.world.InteractionHand.MAIN_HAND);
        // mete ferro e ouro nas slots 0 e 3 do filtro
        menu.filter().setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        menu.filter().setItem(3, new ItemStack(Items.GOLD_INGOT));
        // o componente na célula em mãos espelha o filtro
        java.util.Set<ItemKey> keys = dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem()).keys();
        h.assertTrue(keys.equals(java.util.Set.of(ItemKey.of(Items.IRON_INGOT), ItemKey.of(Items.GOLD_INGOT))),
                "the cell in hand now holds the filter: " + keys);
        // reabrir a GUI mostra o filtro guardado
        dev.nexus.menu.CellFilterMenu reopened = new dev.nexus.menu.CellFilterMenu(2, player.getInventory(),
                net.minecraft.world.InteractionHand.MAIN_HAND);
        h.assertTrue(reopened.filter().getItem(3).is(Items.GOLD_INGOT), "opening it again shows the saved filter");
        // botão 0 = limpar: volta a célula aberta
        reopened.clickMenuButton(player, 0);
        // After clearing, isOpen is true and the CELL_FILTER component is gone from the stack.
        h.assertTrue(dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem()).isOpen()
                && !player.getMainHandItem().has(NexusComponents.CELL_FILTER.get()), "clear: the cell is open again");
        // válida enquanto a célula está em mãos; deixa a mão → menu fecha-se
        h.assertTrue(reopened.stillValid(player), "valid while the cell is in hand");
        // Emptying the main hand makes stillValid false.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                net.minecraft.world.item.ItemStack.EMPTY);
        h.assertTrue(!reopened.stillValid(player), "closes when the cell leaves the hand");
        h.succeed();
    }

    // ---------------------------------------------------------------- wireless terminal

    @GameTest(template = "empty")
    public static void wirelessTerminalCraftsAndWritesCards(GameTestHelper h) {
        // rede com uma Unidade e uma célula básica
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 0));
        drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        Network n = network(h, new BlockPos(1, 1, 0));
        // 8 planks, enough for two crafting tables.
        n.storage().insert(ItemKey.of(Items.OAK_PLANKS), 8, false);

        net.minecraft.world.entity.player.Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // The player is moved near the network at (1,1,2).
        player.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(1, 1, 2))));
        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        net.minecraft.core.GlobalPos link = net.minecraft.core.GlobalPos.of(h.getLevel().dimension(),
                h.absolutePos(new BlockPos(1, 1, 0)));
        ItemStack wireless = new ItemStack(NexusItems.WIRELESS_TERMINAL.get());
        // The LINK component stores the GlobalPos of the drive.
        wireless.set(NexusComponents.LINK.get(), link);
        player.setItemInHand(hand, wireless);

        // The wireless menu is built from the hand and the link.
        dev.nexus.menu.TerminalMenu menu = dev.nexus.menu.TerminalMenu.wireless(1, player.getInventory(), hand, link);
        h.assertTrue(menu.tabs().contains(dev.nexus.menu.TerminalTab.CRAFTING)
                && menu.tabs().contains(dev.nexus.menu.TerminalTab.PATTERNS),
                "the wireless terminal has the Crafting and Recipes tabs: " + menu.tabs());

        // crafting: mete as tábuas na grelha
        List<List<net.minecraft.world.item.ItemStack>> wanted = new java.util.ArrayList<>();
        // Grid slots 0, 1, 3 and 4 form a 2×2 square of planks: the crafting-table recipe.
        for (int i = 0; i < 9; i++) {
            wanted.add(i == 0 || i == 1 || i == 3 || i == 4
                    ? List.of(new ItemStack(Items.OAK_PLANKS)) : List.of());
        }
        // fillGrid takes one list of acceptable stacks for each grid slot; empty lists leave those
        // slots empty.
        menu.fillGrid(player, wanted);
        // Slot 9 is the output as this test uses it. Afterwards one table is in the inventory, and
        // the remaining 4 planks have moved from storage into the grid.
        menu.quickMoveStack(player, 9); // shift+click no output: crafta o possível
        h.assertTrue(player.getInventory().countItem(Items.CRAFTING_TABLE) == 1,
                "crafted a table far from any terminal block");
        // A simulated extract of 64 planks returns 0, so storage is empty.
        h.assertTrue(n.storage().extract(ItemKey.of(Items.OAK_PLANKS), 64, true) == 0,
                "the grid refilled with the last 4 planks");

        // recipes: grava a receita no blank em slot
        List<net.minecraft.world.item.ItemStack> in = new java.util.ArrayList<>();
        for (int i = 0; i < 9; i++) {
            in.add(i == 0 || i == 1 || i == 3 || i == 4 ? new ItemStack(Items.OAK_PLANKS) : net.minecraft.world.item.ItemStack.EMPTY);
        }
        // The same 2×2 planks layout goes into the encoder's ghost inputs.
        menu.setGhosts(false, in, List.of());
        // Slot 22 takes 2 blanks; slot 23 receives the written card.
        menu.slots.get(22).set(new ItemStack(NexusItems.BLANK_PATTERN.get(), 2));
        menu.clickMenuButton(player, 2);
        dev.nexus.core.crafting.EncodedPattern written = menu.slots.get(23)
                .getItem().get(NexusComponents.ENCODED_PATTERN.get());
        // The card's primary output is the crafting table, and substitutes() is on without being
        // set.
        h.assertTrue(written != null && written.primaryOutput().equals(ItemKey.of(Items.CRAFTING_TABLE))
                && written.substitutes(), "card written (substitutes on by default)");

        // fecha o terminal: a grelha volta à rede
        menu.removed(player);
        // 4 planks are back in storage.
        h.assertTrue(n.storage().extract(ItemKey.of(Items.OAK_PLANKS), 64, true) == 4,
                "the 4 planks left in the grid went back to the network");
        h.assertTrue(player.getInventory().countItem(NexusItems.BLANK_PATTERN.get()) == 1
                        && player.getInventory().countItem(NexusItems.ENCODED_PATTERN.get()) == 1,
                "the blank and the written card are in the inventory");
        // reabrir repõe a receita que se estava a gravar
        dev.nexus.menu.TerminalMenu again = dev.nexus.menu.TerminalMenu.wireless(2, player.getInventory(), hand, link);
        // A new wireless menu shows planks in slot 10 and the table in slot 19, so the encoder's
        // state survived closing.
        h.assertTrue(again.slots.get(10).getItem().is(Items.OAK_PLANKS)
                && again.slots.get(19).getItem().is(Items.CRAFTING_TABLE),
                "the recipe being written is still there");
        h.assertTrue(again.stillValid(player), "valid while held");
        // With the hand empty, stillValid turns false.
        player.setItemInHand(hand, net.minecraft.world.item.ItemStack.EMPTY);
        h.assertTrue(!again.stillValid(player), "closes when the terminal leaves the hand");
        h.succeed();
    }

    // --- wrench -------------------------------------------------------------

    private static InteractionResult wrenchClick(
            GameTestHelper h, Player player, BlockPos rel, Direction face, double out) {
        // rel is relative. out moves the hit point from the block centre along face; 0.5 lands on
        // the face itself.
        BlockPos abs = h.absolutePos(rel);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs).relative(face, out), face, abs, false);
        ItemStack wrench = player.getMainHandItem();
        // Vanilla order: onItemUseFirst runs BEFORE useItemOn (and so before the
        // block's use()) - the wrench acting here is exactly "no screen opens".
        InteractionResult result = wrench.onItemUseFirst(
                new net.minecraft.world.item.context.UseOnContext(
                        player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
        h.assertTrue(result != InteractionResult.PASS,
                "the wrench acts before the block (no screen opens) at " + rel);
        // Returns the result so callers can chain checks; the assertion has already failed on
        // PASS.
        return result;
    }

    @GameTest(template = "empty")
    public static void wrenchTurnsBlocksInsteadOfOpeningThem(GameTestHelper h) {
        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(NexusItems.WRENCH.get()));
        // A generator in its default state, so its facing starts from the block's default.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.GENERATOR.get().defaultBlockState());

        // clicking a side face turns the machine to face it
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.EAST, 0.5);
        // Clicking the east face turns FACING to EAST.
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).getValue(MachineBlock.FACING) == Direction.EAST,
                "the generator turned to the clicked face");

        // clicking its own front turns it on to the next side
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.EAST, 0.5);
        // Clicking the front again steps to the next side, from EAST to SOUTH.
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).getValue(MachineBlock.FACING) == Direction.SOUTH,
                "clicking the front turns it on");

        // machines only turn horizontally - clicking the top turns it on as well
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.UP, 0.5);
        // Clicking the top cannot set a vertical facing and steps on again, from SOUTH to WEST.
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).getValue(MachineBlock.FACING) == Direction.WEST,
                "machines only turn horizontally");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void wrenchPicksUpBlocksWithContents(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
        // A basic cell in slot 0; 30 iron are stored in it next.
        drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        // 30 iron go into the drive's cell
        h.assertTrue(network(h, new BlockPos(1, 1, 1)).storage()
                .insert(dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.IRON_INGOT), 30, false) == 30,
                "30 iron stored");

        // a cable with a part hangs next to the row - it must stay behind
        cableWithPart(h, new BlockPos(3, 1, 1), Direction.NORTH, PartType.IMPORTER);

        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(NexusItems.WRENCH.get()));
        // Sneaking with the wrench picks the block up instead of turning it.
        player.setShiftKeyDown(true);
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.UP, 0.5);

        // The drive's spot is now air.
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).isAir(), "the drive was picked up");
        h.assertTrue(player.getInventory().countItem(NexusItems.DRIVE.get()) == 1,
                "the drive is in the inventory");
        h.assertTrue(player.getInventory().countItem(NexusItems.CELLS.get(CellTier.BASIC).get()) == 1,
                "and its cell too");

        // and the contents survived the round trip into the item's component
        h.setBlock(new BlockPos(1, 1, 3), NexusBlocks.DRIVE.get());
        DriveBlockEntity other = Tests.be(h, new BlockPos(1, 1, 3));
        int slot = -1;
        // Finds the first inventory slot holding a basic cell. slot stays -1 if there is none,
        // which puts EMPTY in the other drive and fails the iron check.
        for (int i = 0; i < player.getInventory().getContainerSize() && slot < 0; i++) {
            if (player.getInventory().getItem(i).is(NexusItems.CELLS.get(CellTier.BASIC).get())) {
                slot = i;
            }
        }
        // A copy of that cell goes into a new drive at (1,1,3).
        other.cells().setStackInSlot(0,
                slot >= 0 ? player.getInventory().getItem(slot).copy() : ItemStack.EMPTY);
        long iron = network(h, new BlockPos(1, 1, 3)).storage()
                .extract(dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.IRON_INGOT), 64, true);
        // The 30 iron must come along inside the cell.
        h.assertTrue(iron == 30, "the 30 iron came along in the cell: "
                + iron + " (slot " + slot + ", " + other.cells().getStackInSlot(0) + ")");

        // --- cables: click the arm, take the part ---
        wrenchClick(h, player, new BlockPos(3, 1, 1), Direction.NORTH, 0.45);
        h.assertTrue(h.getBlockState(new BlockPos(3, 1, 1)).is(NexusBlocks.CABLE.get()),
                "the cable stays");
        h.assertTrue(player.getInventory().countItem(NexusItems.IMPORTER.get()) == 1,
                "the importer part is in the inventory");
        // the part went to the inventory, not onto the ground
        java.util.List<net.minecraft.world.entity.item.ItemEntity> dropped = h.getLevel().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(
                        h.absolutePos(new BlockPos(2, 1, 1))).inflate(4));
        h.assertTrue(dropped.isEmpty(), "nothing fell on the ground: " + dropped);
        h.succeed();
    }

    // --- Silk Touch Card ----------------------------------------------------

    /**
     * Silk Touch in a real break: with the card in its upgrade slot the breaker
     * keeps stone as stone and iron ore as ore. Other parts refuse the card.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void silkTouchCardKeepsTheBlock(GameTestHelper h) {
        var part = worldPart(h, PartType.BLOCK_BREAKER, true);
        // Upgrade slot 0 of the breaker accepts the Silk Touch Card.
        h.assertTrue(part.world.upgrades().isItemValid(0,
                        new ItemStack(NexusItems.SILK_TOUCH_CARD.get())),
                "the breaker takes the Silk Touch Card");
        part.world.upgrades().setStackInSlot(0,
                new ItemStack(NexusItems.SILK_TOUCH_CARD.get()));
        h.setBlock(new BlockPos(0, 1, 0), Blocks.STONE);
        // At tick 40 the stone has become 1 stone in storage, with no cobblestone. Iron ore is
        // then placed.
        h.runAfterDelay(40, () -> {
            dev.nexus.core.storage.KeyCounter inv =
                    network(h, new BlockPos(1, 1, 0)).storage().computeInventory();
            h.assertTrue(inv.get(dev.nexus.core.storage.ItemKey.of(Items.STONE)) == 1
                    && inv.get(dev.nexus.core.storage.ItemKey.of(Items.COBBLESTONE)) == 0,
                    "with the card stone stays stone");
            h.setBlock(new BlockPos(0, 1, 0), Blocks.IRON_ORE);
        });
        // By tick 80 one iron ore is stored.
        h.runAfterDelay(80, () -> {
            dev.nexus.core.storage.KeyCounter inv =
                    network(h, new BlockPos(1, 1, 0)).storage().computeInventory();
            h.assertTrue(inv.get(dev.nexus.core.storage.ItemKey.of(Items.IRON_ORE)) == 1,
                    "and iron ore stays ore");
            // A new UpgradeSlots built with a no-op callback and flags (true, false) must refuse
            // the card in slot 0.
            var placer = new UpgradeSlots(() -> { }, true, false);
            h.assertTrue(!placer.isItemValid(0, new ItemStack(NexusItems.SILK_TOUCH_CARD.get())),
                    "other parts refuse the card");
            h.succeed();
        });
    }

    // --- wrench on cables ---------------------------------------------------

    /**
     * Clicking a cable arm with the wrench turns that connection off: the arm
     * collapses, the network splits, and clicking again reconnects.
     */
    @GameTest(template = "empty")
    public static void wrenchTurnsCableSidesOff(GameTestHelper h) {
        // Drives at both ends of two cables: one network at first.
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(4, 1, 0), NexusBlocks.DRIVE.get());
        h.assertTrue(network(h, new BlockPos(1, 1, 0)) == network(h, new BlockPos(4, 1, 0)),
                "one network at first");

        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(NexusItems.WRENCH.get()));

        // click the cable's east arm: a point on top of the arm
        BlockPos abs = h.absolutePos(new BlockPos(2, 1, 0));
        // The hit point x + 0.85, y + 0.6875, z + 0.5 is on top of the east arm, on the UP face.
        BlockHitResult hit = new BlockHitResult(
                new Vec3(abs.getX() + 0.85, abs.getY() + 0.6875, abs.getZ() + 0.5),
                Direction.UP, abs, false);
        InteractionResult result = player.getMainHandItem().onItemUseFirst(
                new net.minecraft.world.item.context.UseOnContext(
                        player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
        h.assertTrue(result != InteractionResult.PASS, "the wrench acts on the cable");

        var arms = net.minecraft.world.level.block.PipeBlock.PROPERTY_BY_DIRECTION;
        // The clicked cable's EAST arm and its neighbour's WEST arm are both false.
        h.assertTrue(!h.getBlockState(new BlockPos(2, 1, 0))
                        .getValue(arms.get(Direction.EAST))
                && !h.getBlockState(new BlockPos(3, 1, 0))
                        .getValue(arms.get(Direction.WEST)),
                "both arms are gone");
        h.assertTrue(network(h, new BlockPos(1, 1, 0)) != network(h, new BlockPos(4, 1, 0)),
                "the network is split there");
        // The clicked cable's WEST arm toward the drive stays true.
        h.assertTrue(h.getBlockState(new BlockPos(2, 1, 0))
                .getValue(arms.get(Direction.WEST)), "the other side still connects");

        // click again: reconnects
        BlockHitResult again = new BlockHitResult(
                Vec3.atCenterOf(abs).add(0.1875, 0, 0), Direction.EAST, abs, false);
        player.getMainHandItem().onItemUseFirst(new net.minecraft.world.item.context.UseOnContext(
                player, net.minecraft.world.InteractionHand.MAIN_HAND, again));
        h.assertTrue(network(h, new BlockPos(1, 1, 0)) == network(h, new BlockPos(4, 1, 0)),
                "connected again");
        h.assertTrue(h.getBlockState(new BlockPos(3, 1, 0))
                .getValue(arms.get(Direction.WEST)), "with its arms back");
        h.succeed();
    }

    // --- Energy Cells: GUI, slots, breaking --------------------------------

    private static EnergyCellBlockEntity chargedCell(GameTestHelper h, BlockPos pos, long fe) {
        // Places an energy cell block. insert(fe, false) charges it with fe FE.
        h.setBlock(pos, NexusBlocks.ENERGY_CELL.get());
        EnergyCellBlockEntity cell = Tests.be(h, pos);
        cell.insert(fe, false);
        return cell;
    }

    @GameTest(template = "empty")
    public static void terminalEnergyTabChargesItems(GameTestHelper h) {
        // 500,000 FE stored; the terminal at (2,1,1) is beside the cell.
        EnergyCellBlockEntity cell = chargedCell(h, new BlockPos(1, 1, 1), 500000L);
        net.minecraft.world.entity.player.Player player =
                h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        TerminalMenu menu = terminal(h, new BlockPos(2, 1, 1), player);

        var battery = new ItemStack(NexusItems.ENERGY_CELL.get());
        // chargeable reports that an Energy Cell item can take FE.
        h.assertTrue(TerminalMenu.chargeable(battery), "an Energy Cell item takes FE");

        menu.slots.get(menu.chargeSlot())
                .set(battery);
        long before = cell.stored();
        // Each server-side broadcastChanges call moves one step of charge. Three calls at 8000 FE
        // give 24,000 FE.
        for (int i = 0; i < 3; i++) {
            menu.broadcastChanges(); // server side: pull FE into the slot
        }
        long charged = menu.slots.get(menu.chargeSlot())
                .getItem().getOrDefault(NexusComponents.ENERGY.get(), 0L);
        h.assertTrue(charged == 3 * 8000L, "3 ticks at the item's 8000 FE/t: " + charged);
        // The FE in the item came out of the cell block: stored before minus after equals the
        // charge.
        h.assertTrue(before - cell.stored() == charged, "the FE came from the network");

        // closing the window hands the item (with its charge) back
        menu.removed(player);
        h.assertTrue(player.getInventory().countItem(NexusItems.ENERGY_CELL.get()) == 1,
                "closing gives the item back");
        h.succeed();
    }

    /**
     * The cell charges the Energy Cell item in its first slot and drains the
     * one in its second.
     */
    @GameTest(template = "empty")
    public static void energyCellScreenChargesAndDrains(GameTestHelper h) {
        // 100,000 FE in the block.
        EnergyCellBlockEntity cell = chargedCell(h, new BlockPos(1, 1, 1), 100000L);
        ItemStack full = new ItemStack(NexusItems.ENERGY_CELL.get());
        // The second item starts with 50,000 FE.
        full.set(NexusComponents.ENERGY.get(), 50000L);
        cell.items().setStackInSlot(0, new ItemStack(NexusItems.ENERGY_CELL.get()));
        cell.items().setStackInSlot(1, full);

        // Two server ticks. Each moves 8000 FE into slot 0 and 8000 FE out of slot 1.
        cell.serverTick();
        cell.serverTick();
        long charged = cell.items().getStackInSlot(0).getOrDefault(NexusComponents.ENERGY.get(), 0L);
        long left = cell.items().getStackInSlot(1).getOrDefault(NexusComponents.ENERGY.get(), 0L);
        h.assertTrue(charged == 2 * 8000L, "slot 1 charged 2 x 8000: " + charged);
        h.assertTrue(left == 50000L - 2 * 8000L, "slot 2 drained 2 x 8000: " + left);
        // In and out balance, so the block stays at 100,000.
        h.assertTrue(cell.stored() == 100000L, "the cell gave and took the same: " + cell.stored());

        // the long values reach the screen data
        var menu = new EnergyCellMenu(1, h.makeMockPlayer(
                net.minecraft.world.level.GameType.SURVIVAL).getInventory(), cell);
        menu.broadcastChanges();
        // value(0) reads 100,000 and value(1) reads 1,000,000. Both are far above the short range,
        // so the values must reach the menu data as longs.
        h.assertTrue(menu.value(0) == 100000 && menu.value(1) == 1000000L,
                "the screen data carries longs");

        // breaking drops the items
        cell.dropContents(h.getLevel(), cell.getBlockPos());
        h.assertTrue(cell.items().getStackInSlot(0).isEmpty()
                && cell.items().getStackInSlot(1).isEmpty(), "breaking drops both items");
        h.succeed();
    }

    // --- the Wireless Terminal ----------------------------------------------

    /**
     * A Wireless Terminal anywhere in the inventory opens the network linked by
     * its GlobalPos, and the screen closes once the terminal is gone.
     */
    @GameTest(template = "empty")
    public static void wirelessKeyFindsTheTerminalAnywhere(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        network(h, new BlockPos(1, 1, 0));
        net.minecraft.world.entity.player.Player player =
                h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        player.snapTo(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(1, 1, 2))));

        // find returns -1 when no terminal is in the inventory.
        h.assertTrue(dev.nexus.item.WirelessSlot.find(player) == -1, "no terminal: nothing to open");

        // a terminal in the backpack (inventory slot 20) is found as well
        GlobalPos link = GlobalPos.of(h.getLevel().dimension(), h.absolutePos(new BlockPos(1, 1, 0)));
        ItemStack wireless = new ItemStack(NexusItems.WIRELESS_TERMINAL.get());
        wireless.set(NexusComponents.LINK.get(), link);
        // The terminal goes in inventory slot 20.
        player.getInventory().setItem(20, wireless);

        int where = dev.nexus.item.WirelessSlot.find(player);
        // The result is 100 plus the inventory slot: 120 for slot 20.
        h.assertTrue(where == 100 + 20, "found in the backpack: " + where);
        TerminalMenu menu = TerminalMenu.wireless(1, player.getInventory(), where, link);
        h.assertTrue(menu.stillValid(player), "the menu works from the inventory");

        // LOCKED: the open terminal can neither be picked up nor moved
        int menuSlot = menu.playerStart() + 20 - 9; // the menu's player slots start at inventory slot 9
        // A PICKUP click on that slot must leave the cursor empty and the terminal still in slot
        // 20.
        menu.clicked(menuSlot, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, player);
        h.assertTrue(menu.getCarried().isEmpty()
                && player.getInventory().getItem(20).is(NexusItems.WIRELESS_TERMINAL.get()),
                "the open terminal is locked in its slot");

        // once the terminal is gone the screen closes
        player.getInventory().setItem(20, ItemStack.EMPTY);
        // With slot 20 empty, stillValid turns false.
        h.assertTrue(!menu.stillValid(player), "closes when it is gone");
        h.succeed();
    }

    // --- Order Panels ------------------------------------------------------

    /**
     * The order panels show the network's running crafting orders: the top
     * panel lists the order, the panel below continues the list.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void orderPanelShowsRunningOrders(GameTestHelper h) {
        var c = new net.minecraft.world.level.block.entity.ChestBlockEntity[1];
        craftingSetup(h, c, 2);
        // Order panels at (2,2,0) and above it at (2,3,0), both facing north.
        var below = part(h, new BlockPos(2, 2, 0), PartType.ORDER_PANEL,
                Direction.NORTH).orders;
        var top = part(h, new BlockPos(2, 3, 0), PartType.ORDER_PANEL,
                Direction.NORTH).orders;
        Network n = network(h, new BlockPos(2, 1, 0));
        var res = n.crafting().submit(dev.nexus.core.storage.ItemKey.of(Items.STICK),
                8, null);
        h.assertTrue(res instanceof CraftingService.SubmitResult.Started,
                "job starts: " + res);
        // The assembler is removed after the job starts, so the job cannot complete before the
        // panels are read at tick 25.
        h.setBlock(new BlockPos(3, 1, 0), Blocks.AIR);
        h.runAfterDelay(25, () -> {
            // The top panel has one row, with a stick icon and amount 8. The lower panel has no
            // rows and more() is 0.
            h.assertTrue(top.rows().size() == 1
                            && top.rows().get(0).icon().is(Items.STICK)
                            && top.rows().get(0).amount() == 8,
                    "the top panel shows the order: " + top.rows());
            h.assertTrue(below.rows().isEmpty() && below.more() == 0,
                    "the panel below continues the list (nothing more)");
            h.succeed();
        });
    }

    // --- Networks: Security --------------------------------------------------

    /**
     * Access control in practice: the network belongs to the oldest block's
     * placer; the owner can limit everyone else and grant single players more.
     * A fake player (machine) is never blocked.
     */
    @GameTest(template = "empty")
    public static void accessControlFollowsTheOwner(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        Network n = network(h, new BlockPos(1, 1, 0));
        net.minecraft.world.entity.player.Player player =
                h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        Class<NetworkAccess> accessClass = NetworkAccess.class;

        // With no owner, allows gives 7, all three permission bits 1 | 2 | 4.
        h.assertTrue(NetworkAccess.ownerOf(n) == null
                        && NetworkAccess.allows(n, player, 7),
                "no owner: open to all");

        // the oldest block decides the ownership
        UUID owner = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        ((NetworkNodeBlockEntity) Tests.be(h, new BlockPos(1, 1, 0)))
                .setOwner(owner, 10);
        ((NetworkNodeBlockEntity) Tests.be(h, new BlockPos(2, 1, 0)))
                .setOwner(friend, 20);
        h.assertTrue(owner.equals(NetworkAccess.ownerOf(n)),
                "the oldest block's placer owns it");

        // NetworkAccess.get returns the server-wide settings store.
        NetworkAccess data = NetworkAccess.get(h.getLevel().getServer());
        h.assertTrue(NetworkAccess.allows(n, player, 7),
                "a new owner starts open");
        // Everyone else gets mask 1: bit 1 only, so 2 and 4 are refused.
        data.setEveryone(owner, 1);
        h.assertTrue(NetworkAccess.allows(n, player, 1)
                        && !NetworkAccess.allows(n, player, 2)
                        && !NetworkAccess.allows(n, player, 4),
                "everyone else: view only");
        // This player gets mask 3, that is 1 | 2, under the name "tester"; bit 4 stays refused.
        data.set(owner, player.getUUID(), "tester", 3);
        h.assertTrue(NetworkAccess.allows(n, player, 2)
                        && !NetworkAccess.allows(n, player, 4),
                "this player may also take");

        // a machine (fake player) is never blocked
        net.minecraft.world.entity.player.Player fake =
                net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(h.getLevel());
        h.assertTrue(NetworkAccess.allows(n, fake, 4),
                "machines (fake players) are never blocked");

        // the settings are saved to NBT
        var saved = data.save(new net.minecraft.nbt.CompoundTag(), h.getLevel().registryAccess());
        // Either the player's UUID prefix appears in the NBT text, or the owners list is not
        // empty.
        h.assertTrue(saved.toString().contains(player.getUUID().toString().substring(0, 8))
                        || saved.getListOrEmpty("owners").size() > 0, "saved");

        // tidy up
        data.remove(owner, player.getUUID());
        data.setEveryone(owner, 7);
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void otherModsFacadesDisguiseCables(final GameTestHelper h) {
        // A plain stone item is not read as a facade from another mod: null.
        h.assertTrue(FacadeItem.foreignBlockOf(new ItemStack(Items.STONE)) == null, "a plain block is not a facade");

        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        final var cable = (dev.nexus.blockentity.CableBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(1, 1, 1));

        // Counts how many of the optional mods were present and checked; the number is only
        // logged.
        int tested = 0;
        if (ModList.get().isLoaded("ae2")) {
            final ItemStack facade = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse("ae2:facade")));
            // The component type is looked up by id and cast to the value type expected, a Holder
            // of Item.
            final DataComponentType<Holder<Item>> type = (DataComponentType) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    net.minecraft.resources.Identifier.parse("ae2:facade_item"));
            facade.set(type, Items.STONE_BRICKS.builtInRegistryHolder());
            h.assertTrue(FacadeItem.foreignBlockOf(facade) == Blocks.STONE_BRICKS, "AE2 facade read");

            // placeOn puts the facade on the cable and uses up the stack, which is empty
            // afterwards.
            FacadeItem.placeOn(h.getLevel(), h.absolutePos(new BlockPos(1, 1, 1)),
                    Blocks.STONE_BRICKS, facade, null);
            h.assertTrue(cable.facade() == Blocks.STONE_BRICKS && facade.isEmpty(), "the cable wears it");
            // removeFacade returns the original ae2 facade item.
            final ItemStack back = cable.removeFacade();
            h.assertTrue(back.getItem() == BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse("ae2:facade")),
                    "taking it off gives the AE2 facade back: " + back);
            tested++;
        }
        if (ModList.get().isLoaded("integrateddynamics")) {
            final ItemStack facade = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse("integrateddynamics:facade")));
            final DataComponentType<BlockState> type = (DataComponentType) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    net.minecraft.resources.Identifier.parse("integrateddynamics:facade_block"));
            h.assertTrue(type != null, "ID facade component exists");
            // This facade's component holds a BlockState; foreignBlockOf must read oak planks from
            // it.
            facade.set(type, Blocks.OAK_PLANKS.defaultBlockState());
            h.assertTrue(FacadeItem.foreignBlockOf(facade) == Blocks.OAK_PLANKS, "Integrated Dynamics facade read");
            tested++;
        }
        dev.nexus.NexusMod.LOG.info("[test] facades of other mods checked: {}", tested);
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void mekanismQioDrivesWorkInTheDrive(final GameTestHelper h) {
        if (!net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
            h.succeed();
            return;
        }
        final Item qio = BuiltInRegistries.ITEM.getValue(
                net.minecraft.resources.Identifier.parse("mekanism:qio_drive_base"));

        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        final var drive = (dev.nexus.blockentity.DriveBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(1, 1, 1));

        // isCell accepts the QIO drive item.
        h.assertTrue(dev.nexus.blockentity.DriveBlockEntity.isCell(new ItemStack(qio)), "the Drive accepts a QIO Drive");
        drive.cells().setStackInSlot(0, new ItemStack(qio));

        final var n = network(h, new BlockPos(1, 1, 1));
        // 100 iron in, then 30 out, leaving 70.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 100L, false) == 100L,
                "100 iron stored in the QIO drive");
        h.assertTrue(n.storage().extract(ItemKey.of(Items.IRON_INGOT), 30L, false) == 30L,
                "30 taken back");

        // The contents follow the item: move it to another Drive.
        final ItemStack moved = drive.cells().getStackInSlot(0).copy();
        h.setBlock(new BlockPos(3, 1, 1), NexusBlocks.DRIVE.get());
        final var other = (dev.nexus.blockentity.DriveBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(3, 1, 1));
        other.cells().setStackInSlot(0, moved);
        final var n2 = network(h, new BlockPos(3, 1, 1));
        final long iron = n2.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT));
        // At least 70 iron are seen through the copied item, so the contents travel with the item.
        h.assertTrue(iron >= 70L, "the 70 iron live in the drive item itself: " + iron);
        h.succeed();
    }

    // --- search -------------------------------------------------------------------

    private static dev.nexus.core.search.SearchQuery.Subject subject(ItemStack stack, long amount) {
        // Builds a search subject from a key and an amount, with a lambda that joins the tooltip
        // lines with newlines for $ searches.
        return dev.nexus.core.search.SearchQuery.of(dev.nexus.core.storage.ItemKey.of(stack), amount,
                k -> {
                    final var out = new StringBuilder();
                    for (final var line : k.displayStack().getTooltipLines(Item.TooltipContext.EMPTY, null,
                            net.minecraft.world.item.TooltipFlag.NORMAL)) {
                        out.append(line.getString()).append('\n');
                    }
                    return out.toString();
                });
    }

    @GameTest(template = "empty")
    public static void searchUnderstandsModsTagsTooltipsAndAmounts(final GameTestHelper h) {
        final Function<String, SearchQuery> q = SearchQuery::parse;

        final var iron = subject(new ItemStack(Items.IRON_INGOT), 100L);
        final var gold = subject(new ItemStack(Items.GOLD_INGOT), 5L);
        final var cell = subject(new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                dev.nexus.core.cell.CellTier.BASIC).get()), 1L);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // Looting II on the sword, looked up in the enchantment registry.
        sword.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.LOOTING), 2);
        final var lootSword = subject(sword, 1L);

        h.assertTrue(q.apply("iron").test(iron) && !q.apply("iron").test(gold), "a word matches the name");
        h.assertTrue(q.apply("iron_ingot").test(iron), "and the id");
        // @nexus matches the cell's mod and not iron's minecraft namespace.
        h.assertTrue(q.apply("@nexus").test(cell) && !q.apply("@nexus").test(iron), "@mod by mod id");
        h.assertTrue(q.apply("#ingots").test(iron) && q.apply("#ingots").test(gold)
                && !q.apply("#ingots").test(cell), "#tag");
        // -@minecraft keeps the cell and excludes iron.
        h.assertTrue(q.apply("-@minecraft").test(cell) && !q.apply("-@minecraft").test(iron),
                "-@mod leaves a mod out");
        h.assertTrue(q.apply("#ingots -gold").test(iron)
                && !q.apply("#ingots -gold").test(gold), "words add up, - excludes");
        // | is an or: iron or gold, but not the cell.
        h.assertTrue(q.apply("iron | gold").test(gold) && q.apply("iron | gold").test(iron)
                && !q.apply("iron | gold").test(cell), "| is or");
        // >64 matches 100 but not 5; <=5 matches gold's 5; =1 matches the cell's 1.
        h.assertTrue(q.apply(">64").test(iron) && !q.apply(">64").test(gold)
                && q.apply("<=5").test(gold) && q.apply("=1").test(cell), "amounts");
        // 0.1k = 100, so >=0.1k matches iron's 100, while >=1k (1000) does not.
        h.assertTrue(q.apply(">=0.1k #ingots").test(iron) && !q.apply(">=1k").test(iron),
                "k suffix: 0.1k = 100");

        // $ reads the real tooltip: the sword with Looting matches, the plain
        // one does not.
        final var tip = q.apply("$looting");
        // needsTooltip is true for a $ query. The Looting sword matches, and a plain sword does
        // not.
        h.assertTrue(tip.needsTooltip() && tip.test(lootSword)
                && !tip.test(subject(new ItemStack(Items.DIAMOND_SWORD), 1L)), "$ finds enchantments in the tooltip");

        // Quoted words must appear in that order: "iron ingot" matches, "ingot iron" does not.
        h.assertTrue(q.apply("\"iron ingot\"").test(iron)
                && !q.apply("\"ingot iron\"").test(iron), "quotes keep a phrase");

        // An empty query, a lone @ and a lone - all match everything.
        h.assertTrue(q.apply("").test(cell) && q.apply("  @ ").test(cell) && q.apply("-").test(cell),
                "empty and half-typed searches show everything");

        // For JEI the # and $ prefixes are swapped and amounts are dropped.
        h.assertTrue(dev.nexus.core.search.SearchQuery.toJei("#ingots -$fire >64 | @mek")
                .equals("$ingots -#fire | @mek"), "JEI gets # and $ swapped and no amounts: "
                + dev.nexus.core.search.SearchQuery.toJei("#ingots -$fire >64 | @mek"));
        // fromJei swaps them back.
        h.assertTrue(dev.nexus.core.search.SearchQuery.fromJei("$ingots #fire").equals("#ingots $fire"),
                "and back");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void searchIgnoresAccentsCaseAndSmallTypos(final GameTestHelper h) {
        final Function<String, SearchQuery> q = SearchQuery::parse;
        // of(name, id, mod, amount) builds subjects from plain strings.
        final var chest = dev.nexus.core.search.SearchQuery.of("Baú", "minecraft:chest", "minecraft", 3L);
        final var piston = dev.nexus.core.search.SearchQuery.of("Pistão", "minecraft:piston", "minecraft", 1L);
        final var sugar = dev.nexus.core.search.SearchQuery.of("Açúcar", "minecraft:sugar", "minecraft", 1L);
        final var table = dev.nexus.core.search.SearchQuery.of("Crafting Table", "minecraft:crafting_table",
                "minecraft", 1L);
        final var lantern = dev.nexus.core.search.SearchQuery.of("Jack o'Lantern", "minecraft:jack_o_lantern",
                "minecraft", 1L);
        final var diamond = dev.nexus.core.search.SearchQuery.of("Diamante", "minecraft:diamond", "minecraft", 1L);
        final var redstone = dev.nexus.core.search.SearchQuery.of("Pó de Redstone", "minecraft:redstone",
                "minecraft", 1L);
        final var iron = dev.nexus.core.search.SearchQuery.of("Barra de Ferro", "minecraft:iron_ingot",
                "minecraft", 1L);

        // fold lowercases, strips accents and punctuation, and collapses spaces: "  Baú  de
        // FERRO!" becomes "bau de ferro".
        h.assertTrue(dev.nexus.core.search.SearchText.fold("  Baú  de FERRO!").equals("bau de ferro"),
                "fold: " + dev.nexus.core.search.SearchText.fold("  Baú  de FERRO!"));

        // Accents and letter case are ignored.
        h.assertTrue(q.apply("bau").test(chest) && q.apply("BAU").test(chest)
                && q.apply("baú").test(chest) && q.apply("Baú").test(chest), "bau finds Baú");
        h.assertTrue(q.apply("pistao").test(piston) && q.apply("acucar").test(sugar)
                && !q.apply("acucar").test(piston), "no accents, no cedilla");
        h.assertTrue(q.apply("craftingtable").test(table) && q.apply("crafting_table").test(table)
                && q.apply("\"crafting table\"").test(table), "spaces and _ do not matter");
        h.assertTrue(q.apply("jack o lantern").test(lantern) && q.apply("olantern").test(lantern),
                "apostrophes do not matter");
        h.assertTrue(q.apply("-bau").test(piston) && !q.apply("-bau").test(chest),
                "excluding also ignores accents");

        // 'diamnte' misses one letter of diamante: the exact search does not
        // guess, the tolerant one forgives one wrong letter.
        final var typo = q.apply("diamnte");
        // "diamnte" lacks the letter a, so the exact query fails.
        h.assertTrue(!typo.test(diamond), "the exact search does not guess");
        // tolerant() gives a forgiving query, which matches Diamante and not iron.
        h.assertTrue(typo.tolerant() != null && typo.tolerant().test(diamond)
                && !typo.tolerant().test(iron), "the tolerant one forgives one wrong letter");

        h.assertTrue(q.apply("redstnoe").tolerant().test(redstone)
                && q.apply("ferrro").tolerant().test(iron), "swapped and doubled letters");
        // tolerant() is null for words under 4 letters.
        h.assertTrue(q.apply("bua").tolerant() == null, "words under 4 letters never guess");
        // The excluded word -ferro stays exact: iron is still excluded, while diamond matches.
        h.assertTrue(!q.apply("diamnte -ferro").tolerant().test(iron)
                && q.apply("diamnte -ferro").tolerant().test(diamond), "an excluded word stays exact");
        // "xyzwq" matches nothing, and "ouro" does not match "ferro".
        h.assertTrue(!q.apply("xyzwq").tolerant().test(diamond)
                && !q.apply("ouro").tolerant().test(iron), "typos stay small");

        // nearlyContains accepts a doubled letter in "barrra" and refuses "carvao".
        h.assertTrue(dev.nexus.core.search.SearchText.nearlyContains("barra de ferro", "barrra")
                && !dev.nexus.core.search.SearchText.nearlyContains("barra", "carvao"), "nearlyContains");
        h.succeed();
    }

    // --- cell filter cards: fuzzy and inverted ----------------------------------

    private static ItemStack cellWith(final dev.nexus.core.cell.CellTier tier,
            final java.util.List<ItemStack> filter, final Item... cards) {
        // The filter and cards components are set only when not empty, so a plain cell carries
        // neither.
        final ItemStack cell = new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(tier).get());
        if (!filter.isEmpty()) {
            cell.set(dev.nexus.registry.NexusComponents.CELL_FILTER.get(),
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(filter));
        }
        final java.util.List<ItemStack> list = new java.util.ArrayList<>();
        for (final var c : cards) {
            list.add(new ItemStack(c));
        }
        if (!list.isEmpty()) {
            cell.set(dev.nexus.registry.NexusComponents.CELL_CARDS.get(),
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(list));
        }
        return cell;
    }

    @GameTest(template = "empty")
    public static void cellCardsMakeTheFilterFuzzyOrInverted(final GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        final var drive = (dev.nexus.blockentity.DriveBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(1, 1, 0));

        // Slot 0: Basic, fuzzy pickaxe cell. Slot 1: an inverted dirt cell,
        // it refuses exactly one thing: dirt.
        drive.cells().setStackInSlot(0, cellWith(dev.nexus.core.cell.CellTier.BASIC,
                java.util.List.of(new ItemStack(Items.IRON_PICKAXE)), dev.nexus.registry.NexusItems.FUZZY_CARD.get()));
        drive.cells().setStackInSlot(1, cellWith(dev.nexus.core.cell.CellTier.BASIC,
                java.util.List.of(new ItemStack(Items.DIRT)), dev.nexus.registry.NexusItems.INVERTER_CARD.get()));

        var n = network(h, new BlockPos(1, 1, 0));
        ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
        worn.setDamageValue(57); // not the same key as a new pickaxe
        // The worn pickaxe is inserted under its damaged key.
        h.assertTrue(n.storage().insert(ItemKey.of(worn), 1L, false) == 1L, "worn pickaxe stored");
        // The fuzzy cell takes it: slot 0 has 1, slot 1 has 0.
        h.assertTrue(cellItems(drive, 0) == 1L && cellItems(drive, 1) == 0L,
                "fuzzy: the worn pickaxe goes to the pickaxe cell first");

        // dirt: the fuzzy cell only takes pickaxes, the inverted one refuses
        // nothing except dirt, so dirt has no home
        h.assertTrue(n.storage().insert(ItemKey.of(Items.DIRT), 5L, false) == 0L,
                "inverted: dirt is the one thing the open-ish cell refuses (and the fuzzy cell only takes pickaxes)");
        // 9 cobblestone go to the inverted cell.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.COBBLESTONE), 9L, false) == 9L
                && cellItems(drive, 1) == 9L, "inverted: anything else goes in");

        // a plain pickaxe cell without the Fuzzy Card
        drive.cells().setStackInSlot(2, cellWith(dev.nexus.core.cell.CellTier.BASIC,
                java.util.List.of(new ItemStack(Items.IRON_PICKAXE))));
        // The fuzzy cell is removed, and the network is looked up again.
        drive.cells().setStackInSlot(0, ItemStack.EMPTY); // take the fuzzy pickaxe cell out
        n = network(h, new BlockPos(1, 1, 0));
        ItemStack worn2 = new ItemStack(Items.IRON_PICKAXE);
        worn2.setDamageValue(12);
        // A pickaxe worn to damage 12 is refused by the exact filter in slot 2 and goes to the
        // inverted cell: 9 + 1 = 10.
        n.storage().insert(ItemKey.of(worn2), 1L, false);
        h.assertTrue(cellItems(drive, 2) == 0L && cellItems(drive, 1) == 10L,
                "without the Fuzzy Card the exact filter refuses a worn pickaxe (it went to the inverted cell)");

        // inverted cells never take priority over open cells
        final var f = dev.nexus.core.cell.StorageCellItem.filterOf(drive.cells().getStackInSlot(1));
        // The inverted cell reports no preference for cobblestone.
        h.assertTrue(f.inverted() && !f.fuzzy() && !f.prefers(ItemKey.of(Items.COBBLESTONE)),
                "an inverted cell never pulls items ahead of open cells");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void cellFilterScreenKeepsCardsInsideTheCell(final GameTestHelper h) {
        final var player = h.makeMockPlayer(GameType.SURVIVAL);
        final ItemStack cell = new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                dev.nexus.core.cell.CellTier.BASIC).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, cell);
        // 3 Fuzzy Cards in inventory slot 9 and 1 Inverter Card in slot 10.
        player.getInventory().setItem(9, new ItemStack(dev.nexus.registry.NexusItems.FUZZY_CARD.get(), 3));
        player.getInventory().setItem(10, new ItemStack(dev.nexus.registry.NexusItems.INVERTER_CARD.get(), 1));

        final var menu = new dev.nexus.menu.CellFilterMenu(1, player.getInventory(), InteractionHand.MAIN_HAND);
        // playerStart() is the menu index of inventory slot 9; + 1 is slot 10.
        final int inv9 = menu.playerStart();
        final int inv10 = menu.playerStart() + 1;
        menu.quickMoveStack(player, inv9);
        // Only one Fuzzy Card fits: 3 − 1 = 2 stay in slot 9.
        menu.quickMoveStack(player, inv9); // the second Fuzzy Card is refused
        h.assertTrue(player.getInventory().getItem(9).getCount() == 2, "shift-click puts one Fuzzy Card in (a second one is refused)");
        menu.quickMoveStack(player, inv10);
        h.assertTrue(player.getInventory().getItem(10).isEmpty(), "and the Inverter Card in the other slot");

        // both cards are in the cell's data now, and filterOf knows
        var f = dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem());
        h.assertTrue(f.fuzzy() && f.inverted(), "both cards are inside the cell now");

        // taking one out puts it back in the inventory
        menu.quickMoveStack(player, menu.cardStart());
        h.assertTrue(player.getInventory().countItem(dev.nexus.registry.NexusItems.FUZZY_CARD.get()) == 3,
                "taking a card out gives it back");
        h.assertTrue(!dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem()).fuzzy(),
                "and the cell no longer has it");

        // and the card slots do not follow to another cell
        final ItemStack other = new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                dev.nexus.core.cell.CellTier.BASIC).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, other);
        // Another cell in the hand makes stillValid false.
        h.assertTrue(!menu.stillValid(player), "another cell in hand closes the screen");
        // Writing to the card container after the swap must not add cards to the new cell.
        menu.cards().setItem(0, new ItemStack(dev.nexus.registry.NexusItems.FUZZY_CARD.get()));
        h.assertTrue(!other.has(dev.nexus.registry.NexusComponents.CELL_CARDS.get()),
                "no copy of the cards ends up in the other cell");
        h.succeed();
    }

    // --- ore drops ----------------------------------------------------------------

    /** Places the block and lists what it would drop when mined with the tool. */
    private static List<ItemStack> drops(final GameTestHelper h, final Block block, final ItemStack tool) {
        // Always uses (1,1,1), replacing any block there, so it can be called repeatedly in one
        // test.
        final BlockPos at = new BlockPos(1, 1, 1);
        h.setBlock(at, block);
        return Block.getDrops(h.getBlockState(at), h.getLevel(), h.absolutePos(at), null, null, tool);
    }

    private static ItemStack silkPickaxe(final GameTestHelper h) {
        final ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
        pick.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH), 1);
        return pick;
    }

    @GameTest(template = "empty")
    public static void newOresDropTheirRawMaterials(final GameTestHelper h) {
        final ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        for (final var pair : List.of(
                Map.entry(NexusBlocks.FLUXITE_ORE.get(), NexusItems.RAW_FLUXITE.get()),
                Map.entry(NexusBlocks.DEEPSLATE_FLUXITE_ORE.get(), NexusItems.RAW_FLUXITE.get()),
                Map.entry(NexusBlocks.VOIDITE_ORE.get(), NexusItems.RAW_VOIDITE.get()))) {
            // The iron pickaxe gives exactly one stack of the raw material.
            final var d = drops(h, pair.getKey(), pick);
            h.assertTrue(d.size() == 1 && d.get(0).is(pair.getValue()),
                    pair.getKey() + " drops its raw material: " + d);
            // With Silk Touch the ore block itself drops.
            final var silk = drops(h, pair.getKey(), silkPickaxe(h));
            h.assertTrue(silk.size() == 1 && silk.get(0).is(pair.getKey().asItem()),
                    "silk touch keeps the ore");
            // mining the ore needs an iron pickaxe
            h.assertTrue(pair.getKey().defaultBlockState().is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL),
                    "needs an iron pickaxe");
        }

        final BlockState ore = NexusBlocks.FLUXITE_ORE.get().defaultBlockState();
        // A stone pickaxe is not the correct tool for fluxite ore, while an iron one is.
        h.assertTrue(!new ItemStack(Items.STONE_PICKAXE).isCorrectToolForDrops(ore)
                && pick.isCorrectToolForDrops(ore), "a stone pickaxe gets nothing, iron does");
        h.succeed();
    }

    /** Cristalite bourgeonnante : les quatre paliers poussent, puis les ticks aleatoires et la recolte. */
    @GameTest(template = "empty")
    public static void cristaliteGrowsFromBuddingBlocks(GameTestHelper h) {
        BlockPos budding = new BlockPos(1, 1, 1);
        // The budding block at (1,1,1).
        h.setBlock(budding, NexusBlocks.BUDDING_CRISTALITE.get());
        net.minecraft.server.level.ServerLevel level = h.getLevel();
        BlockPos abs = h.absolutePos(budding);
        // Les 4 paliers, un appel a grow chacun : petit, moyen, grand, grappe
        List<net.minecraft.world.level.block.AmethystClusterBlock> steps = List.of(
                NexusBlocks.SMALL_CRISTALITE_BUD.get(), NexusBlocks.MEDIUM_CRISTALITE_BUD.get(),
                NexusBlocks.LARGE_CRISTALITE_BUD.get(), NexusBlocks.CRISTALITE_CLUSTER.get());
        // Each grow call adds one stage on the UP face: small, medium, large, then cluster, each
        // facing UP.
        for (var step : steps) {
            dev.nexus.block.BuddingCristaliteBlock.grow(level, abs, net.minecraft.core.Direction.UP);
            var above = h.getBlockState(budding.above());
            h.assertTrue(above.is(step) && above.getValue(
                            net.minecraft.world.level.block.AmethystClusterBlock.FACING)
                            == net.minecraft.core.Direction.UP,
                    "grows " + step + ", is " + above);
        }
        // Une grappe complete reste une grappe
        dev.nexus.block.BuddingCristaliteBlock.grow(level, abs, net.minecraft.core.Direction.UP);
        h.assertTrue(h.getBlockState(budding.above()).is(NexusBlocks.CRISTALITE_CLUSTER.get()),
                "a full cluster stays a cluster");
        // Les ticks aleatoires font pousser des bourgeons sur les faces libres
        var random = net.minecraft.util.RandomSource.create(7L);
        for (int i = 0; i < 200; i++) {
            // 200 random ticks on the budding block.
            h.getBlockState(budding).randomTick(level, abs, random);
        }
        int buds = 0;
        // Counts cluster-type blocks on all six faces; at least 5 are expected.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            if (h.getBlockState(budding.relative(d)).getBlock()
                    instanceof net.minecraft.world.level.block.AmethystClusterBlock) {
                buds++;
            }
        }
        h.assertTrue(buds >= 5, "random ticks grew buds on the free faces: " + buds);
        // Recolte : une grappe a la pioche donne 4 eclats
        var cluster = net.minecraft.world.level.block.Block.getDrops(
                h.getBlockState(budding.above()), level, abs.above(), null, null,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
        // One stack of 4 shards from a cluster mined with a pickaxe.
        h.assertTrue(cluster.size() == 1
                        && cluster.get(0).is(NexusItems.CRISTALITE_SHARD.get())
                        && cluster.get(0).getCount() == 4,
                "a cluster mined with a pickaxe gives 4 shards: " + cluster);
        // Le bloc bourgeonnant ne se deplace pas tel quel : le casser,
        // meme a la soie, rend un bloc de cristalite
        var budDrops = net.minecraft.world.level.block.Block.getDrops(
                h.getBlockState(budding), level, abs, null, null, silkPickaxe(h));
        // Even with Silk Touch the budding block drops a Cristalite block.
        h.assertTrue(budDrops.size() == 1
                        && budDrops.get(0).is(NexusItems.CRISTALITE_BLOCK.get().asItem()),
                "budding cristalite never moves as itself: breaking it gives "
                        + "a Cristalite block back "
                        + budDrops);
        h.succeed();
    }

    /**
     * Minerais et geodes se generent pour de vrai : on place les
     * features configurees du registre dans un volume de pierre (ou
     * de pierre de l'End), puis on compte les blocs poses.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void newOresAndGeodesGenerate(GameTestHelper h) {
        var level = h.getLevel();
        var features = level.registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE);
        // Les trois features sont bien rattachees aux biomes, pas seulement definies
        var modifiers = level.registryAccess().lookupOrThrow(
                net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.BIOME_MODIFIERS);
        for (String id : List.of("fluxite_ore", "voidite_ore", "cristalite_geode")) {
            // Biome modifiers for fluxite, voidite and the geode must all be loaded.
            h.assertTrue(modifiers.containsKey(dev.nexus.NexusMod.id(id)),
                    "biome modifier " + id + " is loaded");
        }
        // The centre is 40 blocks up, in world coordinates.
        BlockPos center = h.absolutePos(new BlockPos(2, 40, 2));
        // Un cube de pierre, assez grand pour la geode
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-11, -11, -11),
                center.offset(11, 11, 11))) {
            // UPDATE_CLIENTS sends the change to clients without notifying neighbours, so filling the cube
            // does not trigger physics or block updates.
            level.setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Geode : on la place avec plusieurs graines
        var geode = features.getOrThrow(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.CONFIGURED_FEATURE,
                dev.nexus.NexusMod.id("cristalite_geode")));
        int crystal = 0;
        int budding = 0;
        // Places the geode feature at the centre with successive seeds.
        for (int seed = 0; seed < 5 && crystal == 0; seed++) {
            geode.value().place(level, level.getChunkSource().getGenerator(),
                    net.minecraft.util.RandomSource.create(seed), center);
        }
        // Counts cristalite and budding blocks within ±10 of the centre.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-10, -10, -10),
                center.offset(10, 10, 10))) {
            var state = level.getBlockState(p);
            if (state.is(NexusBlocks.CRISTALITE_BLOCK.get())) {
                crystal++;
            }
            if (state.is(NexusBlocks.BUDDING_CRISTALITE.get())) {
                budding++;
            }
        }
        int[] found = new int[2];
        List<Map.Entry<String, Block>> ores = List.of(
                Map.entry("fluxite_ore", Blocks.STONE),
                Map.entry("voidite_ore", Blocks.END_STONE));
        // Two 9-wide cubes, 30 and 42 blocks east: stone for fluxite and end stone for voidite,
        // each ore feature placed with seeds 0 to 4.
        for (int k = 0; k < 2; k++) {
            BlockPos c = center.offset(30 + k * 12, 0, 0);
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -4, -4), c.offset(4, 4, 4))) {
                level.setBlock(p, ores.get(k).getValue().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            var ore = features.getOrThrow(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.CONFIGURED_FEATURE,
                    dev.nexus.NexusMod.id(ores.get(k).getKey())));
            for (int seed = 0; seed < 5; seed++) {
                ore.value().place(level, level.getChunkSource().getGenerator(),
                        net.minecraft.util.RandomSource.create(seed), c);
            }
            // Counts the ore blocks, then clears each spot to air.
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -4, -4), c.offset(4, 4, 4))) {
                var state = level.getBlockState(p);
                if (state.is(NexusBlocks.FLUXITE_ORE.get())
                        || state.is(NexusBlocks.VOIDITE_ORE.get())) {
                    found[k]++;
                }
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Clears the ±12 cube around the centre, leaving the area empty.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-12, -12, -12),
                center.offset(12, 12, 12))) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // More than 20 cristalite blocks and at least one budding block.
        h.assertTrue(crystal > 20 && budding > 0,
                "the geode has cristalite (" + crystal + ") and budding blocks (" + budding + ")");
        h.assertTrue(found[0] > 0 && found[1] > 0,
                "fluxite in stone (" + found[0] + ") and voidite in end stone (" + found[1] + ")");
        h.succeed();
    }

    /**
     * Toutes les recettes NEXUS doivent traverser le reseau (STREAM_CODEC) :
     * ce test les passe toutes en revue.
     */
    @GameTest(template = "empty")
    public static void recipesCanBeSentToClients(GameTestHelper h) {
        int sent = 0;
        for (RecipeHolder<?> holder : Recipes.map(h.getLevel()).values()) {
            // Only recipes in the nexus_systems namespace are checked.
            if (!holder.id().identifier().getNamespace().equals("nexus_systems")) {
                continue;
            }
            // A fresh buffer per recipe with the level's registries, for the stream codec.
            var buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(), h.getLevel().registryAccess());
            Recipe.STREAM_CODEC.encode(buf, holder.value());
            Recipe<?> back = Recipe.STREAM_CODEC.decode(buf);
            // The decoded recipe uses the same serializer instance as the original.
            h.assertTrue(back.getSerializer() == holder.value().getSerializer(),
                    "round trip of " + holder.id());
            sent++;
        }
        // More than 50 recipes must have been sent.
        h.assertTrue(sent > 50, "NEXUS recipes found: " + sent);
        h.succeed();
    }

    /**
     * Les nouveaux materiaux doivent servir : traitement par le
     * Refiner, fonte du minerai brut, et exigences aux hauts
     * paliers (les anciens tiers, eux, restent inchanges).
     */
    @GameTest(template = "empty")
    public static void newMaterialsAreProcessedAndNeededAtHighTiers(GameTestHelper h) {
        // Looks a recipe up by the mod's id; a missing id throws and fails the test.
        java.util.function.Function<String, Recipe<?>> recipe = id ->
                Recipes.byId(h.getLevel(), dev.nexus.NexusMod.id(id))
                        .map(RecipeHolder::value)
                        .orElseThrow(() -> new IllegalStateException("no recipe " + id));
        // For a MachineRecipe it checks the inputs' ingredients; for any other recipe it checks
        // Recipes.ingredients.
        java.util.function.BiPredicate<String, Item> uses = (id, item) ->
                recipe.apply(id) instanceof dev.nexus.machine.MachineRecipe m
                        ? m.inputs().stream().anyMatch(i ->
                        i.ingredient().test(new net.minecraft.world.item.ItemStack(item)))
                        : Recipes.ingredients(recipe.apply(id)).stream()
                        .anyMatch(i -> i.test(new net.minecraft.world.item.ItemStack(item)));
        // Raffinage : minerai brut -> 2 poudres
        var refine = (dev.nexus.machine.MachineRecipe) recipe.apply("refining/fluxite_dust_from_raw");
        // Raw fluxite refines into 2 fluxite dust.
        h.assertTrue(refine.result().is(NexusItems.FLUXITE_DUST.get()) && refine.result().getCount() == 2,
                "Refiner: raw fluxite → 2 dust");
        // Fonte : voidite brute -> lingot
        var smelt = recipe.apply("voidite_ingot_from_raw_smelting");
        // Raw voidite smelts into a voidite ingot.
        h.assertTrue(Recipes.result(smelt, h.getLevel()).is(NexusItems.VOIDITE_INGOT.get()),
                "raw voidite smelts into an ingot");
        // Hauts paliers : les nouveaux materiaux sont exiges
        h.assertTrue(uses.test("dense_energy_cell", NexusItems.FLUXITE_INGOT.get()),
                "Dense Energy Cell needs Fluxite");
        h.assertTrue(uses.test("crafting_processor_elite", NexusItems.FLUXITE_INGOT.get()),
                "Elite Processor needs Fluxite");
        h.assertTrue(uses.test("advanced_solar_panel", NexusItems.FLUXITE_INGOT.get()),
                "Advanced Solar Panel needs Fluxite");
        h.assertTrue(uses.test("memory_chip_64k", NexusItems.CRISTALITE_SHARD.get()),
                "64K chip needs Cristalite");
        h.assertTrue(uses.test("memory_chip_256k", NexusItems.CRISTALITE_BLOCK.get().asItem()),
                "256K chip needs a Cristalite block");
        h.assertTrue(uses.test("infusing/quantum_crystal", NexusItems.VOIDITE_INGOT.get()),
                "Quantum Crystal needs Voidite");
        h.assertTrue(uses.test("quantum_module", NexusItems.VOIDITE_INGOT.get()),
                "Quantum Module needs Voidite");
        // Infusion : bloc de cristalite + 4 cristaux de nexite = cristalite bourgeonnante
        var budding = (dev.nexus.machine.MachineRecipe) recipe.apply("infusing/budding_cristalite");
        // Budding Cristalite comes from a Cristalite block and 4 nexite crystals.
        h.assertTrue(budding.result().is(NexusItems.BUDDING_CRISTALITE.get().asItem())
                        && budding.inputs().stream().anyMatch(i ->
                        i.ingredient().test(new net.minecraft.world.item.ItemStack(NexusItems.CRISTALITE_BLOCK.get())))
                        && budding.inputs().stream().anyMatch(i -> i.count() == 4
                        && i.ingredient().test(new net.minecraft.world.item.ItemStack(NexusItems.NEXITE_CRYSTAL.get()))),
                "Infusion: Cristalite block + 4 Nexite crystals = Budding Cristalite "
                        + "(a farm anywhere)");
        // Bas paliers inchanges
        h.assertTrue(!uses.test("energy_cell", NexusItems.FLUXITE_INGOT.get())
                        && !uses.test("memory_chip_16k", NexusItems.CRISTALITE_SHARD.get()),
                "early tiers stay as they were");
        h.succeed();
    }

    /**
     * La grille commune : « Balance » repartit au plus juste chaque
     * type deja present entre ses cases, « Remplir » complete ces
     * cases depuis le reseau sans jamais remplir une case vide.
     */
    @GameTest(template = "empty")
    public static void craftingGridBalancesAndFills(GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        dev.nexus.blockentity.DriveBlockEntity drive
                = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new net.minecraft.world.item.ItemStack(
                        NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.BASIC).get()));
        var player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // The terminal at (2,1,1) is beside the drive; 100 planks are stored.
        var menu = terminal(h, new BlockPos(2, 1, 1), player);
        var n = network(h, new BlockPos(1, 1, 1));
        n.storage().insert(dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.OAK_PLANKS),
                100L, false);
        var grid = menu.grid();
        // 10 + 3 planches et 5 baguettes dans la grille
        grid.setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 10));
        grid.setItem(1, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 3));
        grid.setItem(4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK, 5));
        // Button 6 balances the grid.
        menu.clickMenuButton(player, 6);
        // 13 planches reparties au plus juste sur deux cases : 7 + 6 ;
        // les baguettes gardent leurs 5
        h.assertTrue(grid.getItem(0).getCount() == 7 && grid.getItem(1).getCount() == 6
                        && grid.getItem(4).getCount() == 5,
                "balance: 13 planks → 7 + 6, sticks untouched: "
                        + grid.getItem(0).getCount() + "/" + grid.getItem(1).getCount());
        // Remplir : les 100 planches du reseau completent les deux cases
        menu.clickMenuButton(player, 7);
        // Button 7 fills from storage: 64 − 7 = 57 and 49 − 6 = 43, and 57 + 43 = 100, the whole
        // stock.
        long left = n.storage().computeInventory().get(
                dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.OAK_PLANKS));
        h.assertTrue(grid.getItem(0).getCount() == 64 && grid.getItem(1).getCount() == 49
                        && left == 0L,
                "fill: 57 + 43 planks came from the network: "
                        + grid.getItem(0).getCount() + "/" + grid.getItem(1).getCount()
                        + ", left " + left);
        // Pas de baguettes dans le reseau, et les cases vides restent vides
        h.assertTrue(grid.getItem(4).getCount() == 5 && grid.getItem(2).isEmpty(),
                "no sticks in the network, empty slots stay empty");
        h.succeed();
    }

    /**
     * Le casse-bloc NEXUS filtre sur la grappe de cristalite : un
     * bourgeon encore en croissance reste en place, la grappe
     * complete part en 4 eclats dans le reseau.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void blockBreakerHarvestsOnlyFullCristaliteClusters(GameTestHelper h) {
        var part = worldPart(h, PartType.BLOCK_BREAKER, true);
        // The filter names the cristalite cluster item.
        part.world.filter().container().setItem(0,
                new net.minecraft.world.item.ItemStack(NexusItems.CRISTALITE_CLUSTER.get()));
        // Stone at (0,0,0) gives the bud a block to stand on.
        h.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        // Un bourgeon moyen, encore en croissance
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.MEDIUM_CRISTALITE_BUD.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.AmethystClusterBlock.FACING,
                        net.minecraft.core.Direction.UP));
        h.runAfterDelay(40L, () -> {
            // At tick 40 the medium bud is still there; the full cluster is then placed.
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0))
                            .is(NexusBlocks.MEDIUM_CRISTALITE_BUD.get()),
                    "a bud still growing is left alone");
            // La grappe, enfin a maturite
            h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.CRISTALITE_CLUSTER.get()
                    .defaultBlockState().setValue(
                            net.minecraft.world.level.block.AmethystClusterBlock.FACING,
                            net.minecraft.core.Direction.UP));
        });
        h.runAfterDelay(80L, () -> {
            // By tick 80 the cluster is gone and 4 shards are in storage.
            long shards = network(h, new BlockPos(1, 1, 0)).storage().computeInventory()
                    .get(dev.nexus.core.storage.ItemKey.of(
                            (net.minecraft.world.level.ItemLike) NexusItems.CRISTALITE_SHARD.get()));
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0)).isAir()
                            && shards == 4L,
                    "the full cluster was harvested into 4 shards: " + shards);
            h.succeed();
        });
    }
}
