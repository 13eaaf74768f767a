/*
 * Game tests that build small setups of cables, parts and machines in an empty template, then
 * drive them through mock-player clicks, block placements and scheduled checks. The assertions
 * look at block states, part data, network identity and container contents. The helpers at the top
 * build hit results, count dropped items, place a Drive or a stocked Chest, and build the
 * chest-to-chest line shared by the item transport tests. Tests that wait on ticking behaviour use
 * succeedWhen, which retries its assertions each tick until they pass or the timeout ends; the
 * phased Switch Cable tests instead use runAfterDelay at fixed ticks, where each phase changes
 * settings the next phase depends on.
 */
package dev.nexus.gametest;

import dev.nexus.NexusMod;
import dev.nexus.block.AntennaBlock;
import dev.nexus.block.LegacyPortBlock;
import dev.nexus.block.LevelEmitterBlock;
import dev.nexus.block.SwitchCableBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.LegacyPortBlockEntity;
import dev.nexus.blockentity.SwitchCableBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.machine.SolarPanelBlock;
import dev.nexus.machine.SolarPanelBlockEntity;
import dev.nexus.menu.InterfaceTerminalMenu;
import dev.nexus.part.CablePartItem;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tests of the screen parts and of antenna and solar panel.
 */
public final class ScreenPartsGameTests {
    /**
     * The private constructor stops the holder of static tests and helpers from being instantiated
     * outside the class.
     */
    private ScreenPartsGameTests() {}

    /** A hit result on the north part of the cable at rel. */
    private static BlockHitResult onNorthPart(GameTestHelper h, BlockPos rel) {
        // The hit point is centred on x and y but sits just inside the block's low-z (north) face,
        // where a north-facing part is; for example, abs (10, 64, 20) gives (10.5, 64.5, 20.05)
        // with the north side as the hit face.
        BlockPos abs = h.absolutePos(rel);
        return new BlockHitResult(new Vec3(
                abs.getX() + 0.5, abs.getY() + 0.5, abs.getZ() + 0.05), Direction.NORTH, abs, false);
    }

    /** How many items of a type lie near rel. */
    private static int droppedNear(GameTestHelper h, BlockPos rel, Item item) {
        int n = 0;
        // Adds up the stack counts of every matching item entity within radius 3, so a drop split
        // into entities of 3 and 2 still counts as 5; it returns 0 when nothing matching lies
        // there.
        for (ItemEntity e : h.getEntities(EntityType.ITEM, rel, 3.0)) {
            if (e.getItem().is(item)) n += e.getItem().getCount();
        }
        return n;
    }

    @GameTest(template = "empty")
    public static void stockMonitorPartShowsWhatItIsClickedWith(GameTestHelper h) {
        BlockPos at = new BlockPos(1, 1, 1);
        // The monitor part is placed on the north side, which is the side onNorthPart aims at.
        var part = NexusGameTests.part(h, at, PartType.STOCK_MONITOR, Direction.NORTH);

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack diamonds = new ItemStack(Items.DIAMOND, 5);
        player.setItemInHand(InteractionHand.MAIN_HAND, diamonds);
        // The click goes through the block state's own useItemOn with the north hit, the same path
        // a player's right click takes.
        h.getBlockState(at).useItemOn(diamonds, h.getLevel(), player, InteractionHand.MAIN_HAND,
                onNorthPart(h, at));
        h.assertTrue(part.monitor.watched().is(Items.DIAMOND),
                "clicking with diamonds shows diamonds: " + part.monitor.watched());
        // The count is checked against the same stack object, so the monitor records the item type
        // without taking anything from the hand.
        h.assertTrue(diamonds.getCount() == 5, "the item stays in the hand");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty hand goes through useWithoutItem instead, which is the path that clears the
        // watched item.
        h.getBlockState(at).useWithoutItem(h.getLevel(), player, onNorthPart(h, at));
        h.assertTrue(part.monitor.watched().isEmpty(), "an empty-handed click clears it");

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, at);
        // Clearing must only reset the monitor; the part itself has to stay on the north side.
        h.assertTrue(cable.part(Direction.NORTH) != null, "and the part stays on the cable");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void machineTerminalIsACablePart(GameTestHelper h) {
        BlockPos at = new BlockPos(1, 1, 1);
        var part = NexusGameTests.part(h, at, PartType.MACHINE_TERMINAL, Direction.NORTH);

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // The player stands at the centre of the block just north of the part, so it is near the
        // part when stillValid is checked.
        player.snapTo(Vec3.atCenterOf(h.absolutePos(at.north())));
        // The menu comes from the part's menu provider with container id 1, without any screen
        // being opened.
        AbstractContainerMenu menu = part.menu().createMenu(1, player.getInventory(), player);
        h.assertTrue(menu instanceof InterfaceTerminalMenu, "it opens the Machine Terminal screen: " + menu);
        h.assertTrue(menu.stillValid(player), "while the part is there");

        // Take the part off: item back, screen closes.
        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, at);
        // removePart hands back the part's item instead of dropping it, and the same menu object
        // must then report itself invalid.
        ItemStack back = cable.removePart(Direction.NORTH, h.getLevel());
        h.assertTrue(back.is(NexusItems.MACHINE_TERMINAL.get()), "removing gives the Machine Terminal back");
        h.assertTrue(!menu.stillValid(player), "the screen closes when the part is taken off");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void oldScreenBlocksTurnIntoParts(GameTestHelper h) {
        RegistryAccess reg = h.getLevel().registryAccess();
        // Old Terminal: grid items, blank patterns, an encoder recipe and the processing flag.
        CompoundTag terminalTag = new CompoundTag();
        // Nine grid slots with only slot 0 filled (5 planks); the later check expects exactly
        // these 5 planks to be dropped next to the block.
        NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);
        grid.set(0, new ItemStack(Items.OAK_PLANKS, 5));
        CompoundTag g = new CompoundTag();
        NbtBridge.saveAllItems(g, grid, reg);
        terminalTag.put("grid", g);
        // Two pattern slots with 3 blank patterns in slot 0; these are also expected on the ground
        // afterwards, not inside the new part.
        NonNullList<ItemStack> cards = NonNullList.withSize(2, ItemStack.EMPTY);
        cards.set(0, new ItemStack(NexusItems.BLANK_PATTERN.get(), 3));
        CompoundTag c = new CompoundTag();
        NbtBridge.saveAllItems(c, cards, reg);
        terminalTag.put("patterns", c);
        // Twelve recipe slots with an oak log in slot 0; unlike the grid and patterns, this
        // content is expected to carry over into the panel's ghost container.
        NonNullList<ItemStack> ghost = NonNullList.withSize(12, ItemStack.EMPTY);
        ghost.set(0, new ItemStack(Items.OAK_LOG));
        CompoundTag gh = new CompoundTag();
        NbtBridge.saveAllItems(gh, ghost, reg);
        terminalTag.put("ghost", gh);
        terminalTag.putBoolean("processing", true);

        // Old Stock Monitor: one watched item.
        CompoundTag monitorTag = new CompoundTag();
        // The monitor's watched item is stored as a single saved stack under its own key.
        monitorTag.put("watched", NbtBridge.saveStack(new ItemStack(Items.DIAMOND), reg));

        BlockPos terminal = new BlockPos(1, 1, 1);
        BlockPos monitor = new BlockPos(3, 1, 1);
        // The legacy Terminal faces west, so the panel that replaces it is looked up on the
        // cable's west side.
        h.setBlock(terminal, NexusBlocks.LEGACY_TERMINAL.get().defaultBlockState()
                .setValue(LegacyPortBlock.FACING, Direction.WEST));
        LegacyPortBlockEntity a = (LegacyPortBlockEntity) Tests.be(h, terminal);
        // Loading the tag through the block entity fills it with the old layout before the
        // conversion runs.
        a.loadWithComponents(NbtBridge.input(terminalTag, reg));
        h.setBlock(monitor, NexusBlocks.LEGACY_STOCK_MONITOR.get().defaultBlockState()
                .setValue(LegacyPortBlock.FACING, Direction.NORTH));
        LegacyPortBlockEntity b = (LegacyPortBlockEntity) Tests.be(h, monitor);
        b.loadWithComponents(NbtBridge.input(monitorTag, reg));

        // The blocks convert later, so wait for it.
        h.succeedWhen(() -> {
            h.assertTrue(h.getBlockState(terminal).is(NexusBlocks.CABLE.get()),
                    "the Terminal block became a cable");
            CableBlockEntity t = (CableBlockEntity) Tests.be(h, terminal);
            var port = t.part(Direction.WEST);
            h.assertTrue(port != null && port.type == PartType.TERMINAL_PANEL,
                    "with a Terminal Panel facing the same way");
            h.assertTrue(port.terminal.ghost().getItem(0).is(Items.OAK_LOG),
                    "the encoder recipe came along");
            // The grid items dropped next to it.
            h.assertTrue(droppedNear(h, terminal, Items.OAK_PLANKS) == 5, "the grid items dropped, none lost");
            h.assertTrue(droppedNear(h, terminal, NexusItems.BLANK_PATTERN.get()) == 3,
                    "and the blank cards too");
            // The Stock Monitor became a monitor part, still facing north, still watching diamonds.
            CableBlockEntity mb = (CableBlockEntity) Tests.be(h, monitor);
            var partm = mb.part(Direction.NORTH);
            h.assertTrue(partm != null && partm.type == PartType.STOCK_MONITOR
                    && partm.monitor.watched().is(Items.DIAMOND),
                    "the Stock Monitor became a part still showing diamonds");
        });
    }

    @GameTest(template = "empty")
    public static void oldScreenItemsAreRemembered(GameTestHelper h) {
        RegistryAccess reg = h.getLevel().registryAccess();
        // An old Terminal item becomes a Terminal Panel and keeps its count.
        CompoundTag root = new CompoundTag();
        // A stack saved under the old id with count 2 must parse into the new Terminal Panel item
        // with the count kept.
        root.putString("id", "nexus_systems:terminal");
        root.putInt("count", 2);
        ItemStack parsed = NbtBridge.parseStack(reg, root);
        h.assertTrue(parsed.is(NexusItems.TERMINAL_PANEL.get()) && parsed.getCount() == 2,
                "a Terminal item in a chest becomes a Terminal Panel: " + parsed);

        // The parts themselves are cable parts now.
        for (String id : new String[] {"machine_terminal", "stock_monitor", "order_panel"}) {
            Item item = BuiltInRegistries.ITEM.getValue(NexusMod.id(id));
            h.assertTrue(item instanceof CablePartItem,
                    id + " is a cable part item now: " + item);
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void antennaTurnsItsBaseToTheCable(GameTestHelper h) {
        BlockPos antenna = new BlockPos(2, 2, 2);
        h.setBlock(antenna, NexusBlocks.ANTENNA.get());
        // With no neighbour the facing is UP, so the facing names the mast direction, not the side
        // the base rests on.
        h.assertTrue(h.getBlockState(antenna).getValue(AntennaBlock.FACING) == Direction.UP,
                "alone, it points up");

        // A cable to the west: the base turns there, the mast sticks up east.
        h.setBlock(new BlockPos(1, 2, 2), NexusBlocks.CABLE.get());
        // The cable sits at x = 1, west of the antenna at x = 2, so the base turns west and the
        // facing becomes the opposite side, EAST.
        h.assertTrue(h.getBlockState(antenna).getValue(AntennaBlock.FACING) == Direction.EAST,
                "a cable to the west: the base turns to it, the mast points east");

        // More cables elsewhere do not matter: the facing stays.
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        // A cable placed below after the first one leaves the facing as it was.
        h.assertTrue(h.getBlockState(antenna).getValue(AntennaBlock.FACING) == Direction.EAST,
                "a second cable does not turn it again");

        // It also gets on the cable's network.
        NetworkManager manager = NetworkManager.get(h.getLevel());
        // Networks are compared by identity: the antenna must share the west cable's network
        // object.
        h.assertTrue(manager.getNetwork(h.absolutePos(antenna)) == manager.getNetwork(
                h.absolutePos(new BlockPos(1, 2, 2))), "it joins the cable at its base");
        // The cable below the antenna touches its side rather than its base, so it must stay on a
        // separate network.
        h.assertTrue(manager.getNetwork(h.absolutePos(antenna)) != manager.getNetwork(
                h.absolutePos(new BlockPos(2, 1, 2))), "but not the one under its side");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void solarPanelIsTwoBlocksTall(GameTestHelper h) {
        BlockPos lower = new BlockPos(2, 1, 2);
        BlockPos upper = lower.above();
        // Placing only the lower half must also create the upper half above it.
        h.setBlock(lower, NexusBlocks.SOLAR_PANEL.get());
        h.assertTrue(SolarPanelBlock.isUpper(h.getBlockState(upper)), "the panel grows its top half");
        // The block entity lives only in the lower half; the upper position must return null.
        h.assertTrue(Tests.be(h, lower) instanceof SolarPanelBlockEntity
                && h.getLevel().getBlockEntity(h.absolutePos(upper)) == null,
                "only the bottom half has the block entity");

        // Breaking the top breaks the whole panel and drops one item.
        h.getLevel().destroyBlock(h.absolutePos(upper), true);
        h.assertTrue(h.getBlockState(lower).isAir() && h.getBlockState(upper).isAir(),
                "breaking the top breaks the whole panel");
        // Exactly one panel item means the second half did not drop another item when it broke.
        h.assertTrue(droppedNear(h, lower, NexusItems.SOLAR_PANEL.get()) == 1,
                "and drops exactly one panel");
        h.succeed();
    }

    /** Places a Drive with a basic cell. */
    private static void drive(GameTestHelper h, BlockPos pos) {
        h.setBlock(pos, NexusBlocks.DRIVE.get());
        DriveBlockEntity d = (DriveBlockEntity) Tests.be(h, pos);
        // The basic cell in slot 0 gives the network item storage, which the storage test needs to
        // hold dirt and diamonds.
        d.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
    }

    private static Network net(GameTestHelper h, BlockPos pos) {
        // Looks up by absolute position; callers compare the returned networks with == or read
        // their storage.
        return NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(pos));
    }

    /** Places a Chest with items. */
    private static ChestBlockEntity chestWith(GameTestHelper h, BlockPos pos, ItemStack... items) {
        h.setBlock(pos, Blocks.CHEST);
        var c = (ChestBlockEntity) (Object) Tests.be(h, pos);
        // Items fill the chest slots in order starting at slot 0.
        for (int i = 0; i < items.length; i++) {
            c.setItem(i, items[i]);
        }
        return c;
    }

    private static int count(Container c, Item item) {
        int n = 0;
        // Sums matching counts over every slot, so items spread across several slots are counted
        // together.
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        }
        return n;
    }

    /**
     * Chest(0) - Importer(1) - middle cable(2) - Exporter(3) - Chest(4).
     * The importer takes from the first chest, the middle cable carries the item.
     */
    private static ChestBlockEntity[] pipe(GameTestHelper h, BlockState middle) {
        // The source chest holds 10 dirt in slot 0 and 5 diamonds in slot 1; the target chest at x
        // = 4 starts empty.
        var a = chestWith(h, new BlockPos(0, 1, 0),
                new ItemStack(Items.DIRT, 10), new ItemStack(Items.DIAMOND, 5));
        var b = chestWith(h, new BlockPos(4, 1, 0));
        // The importer part sits on the left cable and looks west into the chest.
        NexusGameTests.part(h, new BlockPos(1, 1, 0), PartType.IMPORTER,
                Direction.WEST);
        // Only the middle block varies between callers (a plain cable or a Switch Cable); it is
        // the link between the importer side and the exporter side.
        h.setBlock(new BlockPos(2, 1, 0), middle);
        // The exporter part on the right cable looks east into the chest.
        NexusGameTests.part(h, new BlockPos(3, 1, 0), PartType.EXPORTER,
                Direction.EAST);
        // Index 0 is the source chest and index 1 the target chest.
        return new ChestBlockEntity[] {a, b};
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cablesCarryItemsLikePipes(GameTestHelper h) {
        // With a plain cable and no Drive, nothing on the network can store items, so everything
        // imported must go straight to the exporter's chest.
        var c = pipe(h, NexusBlocks.CABLE.get().defaultBlockState());
        // Everything must arrive in the second chest.
        h.succeedWhen(() -> {
            h.assertTrue(count(c[1], Items.DIRT) == 10 && count(c[1], Items.DIAMOND) == 5,
                    "no storage anywhere: the importer sent everything straight to the "
                    + "exporter's chest, has " + count(c[1], Items.DIRT) + " dirt");
            h.assertTrue(c[0].isEmpty(), "and the first chest is empty");
        });
    }

    /** Fills the filter of a Switch Cable and checks that only matching items pass. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void switchCableLetsOnlyFilteredItemsThrough(GameTestHelper h) {
        BlockPos sw = new BlockPos(2, 1, 0);
        var c = pipe(h, NexusBlocks.SWITCH_CABLE.get().defaultBlockState()
                .setValue(SwitchCableBlock.FACING, Direction.EAST));
        SwitchCableBlockEntity cable = (SwitchCableBlockEntity) Tests.be(h, sw);
        // Filter slot 0 holds a diamond; in the starting (allowlist) mode only diamonds may cross.
        cable.filter().setItem(0, new ItemStack(Items.DIAMOND));
        // Even with a filter the Switch Cable joins both sides into one network object.
        h.assertTrue(net(h, new BlockPos(1, 1, 0)) == net(h, new BlockPos(3, 1, 0)),
                "it links like a cable: one network");

        // Phase 1: with "allowlist" only the diamonds may go across.
        h.runAfterDelay(60L, () -> {
            h.assertTrue(count(c[1], Items.DIAMOND) == 5 && count(c[1], Items.DIRT) == 0,
                    "only the diamonds passed: " + count(c[1], Items.DIRT) + " dirt");
            // With no storage on the network, the dirt that cannot cross stays in the source
            // chest.
            h.assertTrue(count(c[0], Items.DIRT) == 10, "the dirt waits in the first chest "
                    + "(no storage to take it)");
            // Switches to blocklist, so the diamond entry now blocks and everything else, here the
            // dirt, may cross.
            cable.toggleBlocklist();
        });
        // Phase 2: with "blocklist" only the blocked ones (diamond) may not go across.
        h.runAfterDelay(120L, () -> {
            h.assertTrue(count(c[1], Items.DIRT) == 10,
                    "stop-list with diamonds: the dirt passes now");
            // Phase 3: "with signal" and no redstone: the filter rests.
            cable.cycleRedstone();
            // In the "with signal" mode and with no redstone, ACTIVE is false and the filter lets
            // even a diamond through.
            h.assertTrue(!h.getBlockState(sw).getValue(SwitchCableBlock.ACTIVE)
                    && ((SwitchCableBlockEntity) Tests.be(h, sw)).allows(ItemKey.of(Items.DIAMOND)),
                    "\"with signal\" and no signal: the filter rests, everything passes");
            h.succeed();
        });
    }

    /**
     * The filter also stops items that are stored in a Drive.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void switchCableStopsItemsThroughStorageToo(GameTestHelper h) {
        BlockPos sw = new BlockPos(2, 1, 0);
        var c = pipe(h, NexusBlocks.SWITCH_CABLE.get().defaultBlockState()
                .setValue(SwitchCableBlock.FACING, Direction.EAST));
        // The Drive at (1, 1, 1) sits next to the importer's cable, so storage exists only on the
        // importer side of the Switch Cable.
        drive(h, new BlockPos(1, 1, 1));
        // The exporter part exports only diamonds - that is what must be stopped.
        CableBlockEntity exporterCable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // The exporter takes only diamonds, so the dirt has nowhere to go but the Drive.
        exporterCable.part(Direction.EAST).transfer
                .filter().container().setItem(0, new ItemStack(Items.DIAMOND));
        SwitchCableBlockEntity cable = (SwitchCableBlockEntity) Tests.be(h, sw);
        cable.filter().setItem(0, new ItemStack(Items.DIAMOND));
        // Start with blocklist + "with signal": without a signal everything passes.
        cable.toggleBlocklist();
        cable.cycleRedstone();
        var diamond = ItemKey.of(Items.DIAMOND);

        // Phase 1: the dirt is pushed into the Drive, the 5 diamonds pass.
        h.runAfterDelay(50L, () -> {
            h.assertTrue(count(c[1], Items.DIAMOND) == 5,
                    "no signal: the 5 diamonds went across, has "
                    + count(c[1], Items.DIAMOND));
            h.assertTrue(net(h, new BlockPos(1, 1, 0)).storage()
                    .computeInventory().get(ItemKey.of(Items.DIRT)) == 10L,
                    "the dirt went into the Drive");
            // Phase 2: the signal goes on, and the chest gets 7 more diamonds.
            h.setBlock(sw.above(), Blocks.REDSTONE_BLOCK);
            c[0].setItem(5, new ItemStack(Items.DIAMOND, 7));
        });
        // At tick 130 the powered filter blocks diamonds, so the 7 new ones are stored in the
        // Drive instead of crossing.
        h.runAfterDelay(130L, () -> {
            // They waited in the Drive on this side - 7 more across must not have come.
            h.assertTrue(count(c[1], Items.DIAMOND) == 5,
                    "signal on: no more diamonds across, has " + count(c[1], Items.DIAMOND));
            h.assertTrue(net(h, new BlockPos(1, 1, 0)).storage()
                    .computeInventory().get(diamond) == 7L,
                    "the 7 new diamonds stayed in the Drive on this side");
            // Phase 3: the signal goes off - the exporter takes them out of the Drive.
            h.setBlock(sw.above(), Blocks.AIR);
        });
        // At tick 200 the exporter has pulled the 7 stored diamonds out of the Drive as well: 5 +
        // 7 = 12.
        h.runAfterDelay(200L, () -> {
            h.assertTrue(count(c[1], Items.DIAMOND) == 12,
                    "signal off: the exporter takes them out of the Drive, has "
                    + count(c[1], Items.DIAMOND));
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fluidsFlowStraightThroughCables(GameTestHelper h) {
        // Cauldron(0) - fluid importer(1) - Switch Cable(2) with a diamond filter -
        // fluid exporter(3) - empty Cauldron(4). A Switch Cable only filters items,
        // so it carries fluids just like a normal cable.
        h.setBlock(new BlockPos(0, 1, 0), Blocks.WATER_CAULDRON
                .defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        h.setBlock(new BlockPos(4, 1, 0), Blocks.CAULDRON);
        NexusGameTests.part(h, new BlockPos(1, 1, 0), PartType.FLUID_IMPORTER,
                Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0),
                NexusBlocks.SWITCH_CABLE.get().defaultBlockState()
                .setValue(SwitchCableBlock.FACING, Direction.EAST));
        // Put a diamond filter into the middle cable.
        ((SwitchCableBlockEntity)
                Tests.be(h, new BlockPos(2, 1, 0))).filter().setItem(0, new ItemStack(Items.DIAMOND));
        NexusGameTests.part(h, new BlockPos(3, 1, 0), PartType.FLUID_EXPORTER,
                Direction.EAST);
        h.succeedWhen(() -> {
            // The target turning into a water cauldron and the source into an empty one shows that
            // the fluid crossed the Switch Cable.
            h.assertTrue(h.getBlockState(new BlockPos(4, 1, 0)).is(Blocks.WATER_CAULDRON),
                    "the water went along the cable into the empty cauldron (a Switch Cable "
                            + "only filters items)");
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0)).is(Blocks.CAULDRON),
                    "and left the first one");
        });
    }

    @GameTest(template = "empty")
    public static void stockSensorSitsOnTheCable(GameTestHelper h) {
        BlockPos sensor = new BlockPos(2, 2, 2);
        // The cable is at z = 3, south of the sensor at z = 2.
        h.setBlock(new BlockPos(2, 2, 3), NexusBlocks.CABLE.get());
        h.setBlock(sensor, NexusBlocks.LEVEL_EMITTER.get());
        // As with the antenna, the base turns to the cable and the facing points away from it,
        // here NORTH.
        h.assertTrue(h.getBlockState(sensor).getValue(LevelEmitterBlock.FACING)
                == Direction.NORTH,
                "a cable to the south: the base turns to it, the torch points north");
        // Network identity shows that the sensor joined the cable it rests on.
        h.assertTrue(net(h, sensor) == net(h, new BlockPos(2, 2, 3)),
                "and it joins the cable's network");
        h.succeed();
    }

}
