/*
 * Acceptance tests that check the mod's jobs against a started host. Most jobs hand a list of
 * named game tests to Hosted.gameTests. Some also build blocks in the shared level and drive the
 * shared player through Minecraft input or server calls, then set those blocks back to air. Tests
 * that add a ServerPlayer.ClientLink to the global list take it out again so later tests see no
 * stray listener. j03 scans the test sources so that it runs only the registered game tests no
 * other test names. The private helpers at the end submit a stick order, wait for a job to leave
 * the processors, and shift-click a slot in the open menu.
 */
package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.nexus.block.CableColor;
import dev.nexus.block.SwitchCableBlock;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.blockentity.SwitchCableBlockEntity;
import dev.nexus.client.screen.TerminalScreen;
import dev.nexus.core.Recipes;
import dev.nexus.core.bus.Transit;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.machine.LiquidFuel;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusMenus;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;
import standin.Host;

/** One test a job of the mod (shared/JOBS.md), through the mod as the host starts it. */
class JobsTest {
    /**
     * Checks that starting the server fills the registries and loads the data map: the cable block
     * is registered under the mod's cable id, the terminal menu exists and lava resolves to a
     * liquid fuel.
     */
    @Test
    void j01Start() {
        Hosted.server();
        assertEquals(NexusBlocks.CABLE.get(), BuiltInRegistries.BLOCK.getValue(NexusMod.id("cable")));
        assertNotNull(NexusMenus.TERMINAL.get());
        assertNotNull(LiquidFuel.of(Fluids.LAVA), "the liquid_fuels data map names lava");
    }

    @Test
    void j02Commands() {
        // The inventory is emptied first so that only what the kit command gives is counted.
        Inventory inventory = Hosted.player().getInventory();
        inventory.clearContent();
        Hosted.command("/nexus kit");
        // A set of Item kinds is used, so stack sizes and items split across slots don't change
        // the count of 35.
        java.util.Set<net.minecraft.world.item.Item> given = new java.util.HashSet<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) given.add(inventory.getItem(i).getItem());
        }
        assertEquals(35, given.size(), "the kit's 35 kinds of item");
        Hosted.command("/nexus demo");
        // The demo's network is looked up at the block four blocks along +Z from the player's
        // block position.
        Network network = NetworkManager.find(Hosted.player().level(), Hosted.player().blockPosition().offset(0, 0, 4));
        assertNotNull(network, "the demo's network four blocks along +Z");
        assertFalse(network.storage().computeInventory().isEmpty(), "the demo network stores items");
        Hosted.gameTests("showcaseStandHasEveryBlockAndPart");
    }

    @Test
    void j03GameTests() throws IOException {
        Hosted.server();
        // There must be exactly 161 registered game tests, so adding or removing one means
        // changing this number.
        assertEquals(161, Host.gameTests().tests().size());
        // The registered tests that no other job test names (a string literal in a test file of this folder) run
        // here, so each runs once; all pass but the one that needs world generation (README).
        Set<String> named = new HashSet<>(Set.of("neworesandgeodesgenerate"));
        // The path is resolved from the working directory, one level up and then into the test
        // source folder, so it breaks if the tests run from anywhere else.
        try (Stream<Path> files = Files.list(Path.of("..", "src", "test", "java", "dev", "nexus"))) {
            for (Path file : files.toList()) {
                // Any double-quoted run of word characters counts, not only test names. It is
                // lowercased because registered identifier paths are lowercase, so
                // "coloredCablesKeepNetworksApart" is stored as coloredcableskeepnetworksapart and
                // matches its test. Literals such as "cable" just add names that match no test.
                Matcher literal = Pattern.compile("\"(\\w+)\"").matcher(Files.readString(file));
                while (literal.find()) named.add(literal.group(1).toLowerCase(Locale.ROOT));
            }
        }
        // Each registered test's identifier path is compared with the named set, and the remaining
        // names are handed over in one call.
        Hosted.gameTests(Host.gameTests().tests().keySet().stream().map(Identifier::getPath)
                .filter(name -> !named.contains(name)).toArray(String[]::new));
    }

    @Test
    void j04CableNetworks() {
        Hosted.gameTests("coloredCablesKeepNetworksApart", "networkSplitsWhenCableBreaks", "wrenchTurnsCableSidesOff",
                "switchCableLetsOnlyFilteredItemsThrough", "facadeDisguisesWholeCable");
        // A cable and a red dye (in the c:dyes/red tag) craft a red cable.
        CraftingInput input = CraftingInput.of(2, 1, List.of(new ItemStack(NexusItems.CABLE.get()),
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("red_dye")))));
        // The recipe lookup must find a crafting recipe for the cable and dye grid, and the item
        // it assembles must be the red cable item.
        assertEquals(NexusItems.cableItem(CableColor.RED), Recipes.find(Hosted.player().level(), RecipeType.CRAFTING, input)
                .orElseThrow().value().assemble(input).getItem());
        // cable, switch (east-west), cable in a row; a second switch stands on the first cable as a branch.
        Hosted.elsewhere(4200.5, () -> {
            ServerLevel level = Hosted.player().level();
            // The row starts three blocks along +Z from the player. The switch sits at from.east()
            // and the second cable at from.east(2).
            BlockPos from = Hosted.player().blockPosition().offset(0, 0, 3), to = from.east(2);
            level.setBlockAndUpdate(from, NexusBlocks.CABLE.get().defaultBlockState());
            level.setBlockAndUpdate(to, NexusBlocks.CABLE.get().defaultBlockState());
            // Facing EAST lines the switch up with the east-west row between the two cables.
            level.setBlockAndUpdate(from.east(), NexusBlocks.SWITCH_CABLE.get().defaultBlockState().setValue(SwitchCableBlock.FACING, Direction.EAST));
            // The branch switch faces UP on top of the first cable, off the row between from and
            // to.
            level.setBlockAndUpdate(from.above(), NexusBlocks.SWITCH_CABLE.get().defaultBlockState().setValue(SwitchCableBlock.FACING, Direction.UP));
            var between = (SwitchCableBlockEntity) level.getBlockEntity(from.east());
            var branch = (SwitchCableBlockEntity) level.getBlockEntity(from.above());
            var diamond = ItemKey.of(Items.DIAMOND);
            // Only the switch between the cables is toggled here, and with its filter still empty
            // it must let diamonds through.
            between.toggleBlocklist();
            assertTrue(between.allows(diamond), "a block list with nothing in it stops nothing");
            // Both switches block diamonds; the one between the cables only while it has a signal.
            for (var sw : List.of(between, branch)) sw.filter().setItem(0, new ItemStack(Items.DIAMOND));
            // The branch is toggled after its filter gets a diamond, so both switches now list
            // diamonds.
            branch.toggleBlocklist();
            // Only the switch between the cables has its redstone mode cycled.
            between.cycleRedstone();
            Network network = NetworkManager.get(level).getNetwork(from);
            // Without a signal, diamonds can still get from the first cable to the second even
            // though the branch lists them.
            assertTrue(Transit.reachable(network, from, to, diamond));
            // The redstone block sits directly on top of the switch between the cables, which
            // powers it.
            level.setBlockAndUpdate(from.east().above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            assertFalse(Transit.reachable(network, from, to, diamond), "the signal closed the switch");
            // Every block this test placed is set back to air, the redstone block included.
            for (BlockPos at : List.of(from, to, from.east(), from.above(), from.east().above())) level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j05DriveAndCells() {
        Hosted.gameTests("driveCellStoresItems", "fluidCellStoresFluids", "chemicalCellStoresChemicals",
                "cellFilterMenuWritesTheCell", "cellCardsMakeTheFilterFuzzyOrInverted");
    }

    @Test
    void j06Terminal() {
        Hosted.gameTests("terminalTabsShareOneBlock", "terminalPanelWorksAsATerminal", "craftingGridBalancesAndFills",
                "wirelessTerminalCraftsAndWritesCards", "terminalEnergyTabChargesItems");
        // Sneaking, the player links the wireless terminal to a network block; key C then opens it.
        Hosted.elsewhere(3100.5, () -> {
            ServerPlayer player = Hosted.player();
            Minecraft mc = Minecraft.getInstance();
            BlockPos at = player.blockPosition().offset(0, 0, 3);
            player.level().setBlockAndUpdate(at, NexusBlocks.DRIVE.get().defaultBlockState());
            // The wireless terminal goes into the main hand, because the sneaking use below is
            // done with it.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexusItems.WIRELESS_TERMINAL.get()));
            List<String> overlay = new ArrayList<>();
            // Only overlay messages, which are shown above the hotbar, are recorded. Chat sent to
            // the player is ignored.
            ServerPlayer.ClientLink link = new ServerPlayer.ClientLink() {
                @Override
                public void message(ServerPlayer to, Component message, boolean isOverlay) {
                    if (isOverlay) overlay.add(message.getString());
                }
            };
            // The listener is added just around the use and removed before the assertion, so it
            // catches only the linking message.
            ServerPlayer.CLIENT_LINKS.add(link);
            // Sneak is switched on before the use and off after it, because the linking happens
            // only on a sneaking use.
            mc.input("sneak on");
            mc.input(Hosted.use(at, Direction.UP));
            mc.input("sneak off");
            ServerPlayer.CLIENT_LINKS.remove(link);
            // Exactly one overlay message is expected, with this wording.
            assertEquals(List.of("Wireless terminal linked."), overlay);
            mc.input("key C");
            // One tick lets the key press be handled before the screen is checked.
            Hosted.ticks(1);
            assertInstanceOf(TerminalScreen.class, mc.screen, "key C opens the linked terminal");
            // Closing the container leaves no screen open for the tests that follow.
            mc.player.closeContainer();
            player.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j07StorageBus() {
        Hosted.gameTests("storageBusReadsAndWritesChest", "storageBusFilterAndMode", "inventoryConnectorPartJoinsChest",
                "priorityDecidesWhereItemsGo");
    }

    @Test
    void j08ImportExport() {
        Hosted.gameTests("importBusPullsFilteredItems", "exportBusPushesFilteredItems", "voidCardNeverClogs",
                "silkTouchCardKeepsTheBlock", "fluidImporterDrainsIntoCell", "energyImporterPullsFromABattery",
                "blockPlacerUsesNetworkBlocks");
    }

    @Test
    void j09Interface() {
        Hosted.gameTests("interfaceBridgesOtherMods");
    }

    @Test
    void j10Autocrafting() {
        Hosted.gameTests("autocraftsSticksEndToEnd", "cancelReturnsEverything", "speedCardsAccelerateAssembler",
                "substitutesCraftWithOtherPlanks", "higherPriorityCardIsPlannedFirst", "advancedProcessorRunsFourJobs");
    }

    @Test
    void j11Processing() {
        Hosted.gameTests("processingPatternUsesFurnace", "machineFeederPartRunsFurnace",
                "providerRecipesCanBeSwitchedOff", "blockingModeWaitsForMachine");
        // Lava and dirt pushed through a feeder to a liquid generator, which takes no dirt: the push is refused with no lava poured.
        Hosted.elsewhere(4400.5, () -> {
            ServerLevel level = Hosted.player().level();
            BlockPos at = Hosted.player().blockPosition().offset(0, 0, 3);
            level.setBlockAndUpdate(at, NexusBlocks.CABLE.get().defaultBlockState());
            level.setBlockAndUpdate(at.east(), NexusBlocks.LIQUID_GENERATOR.get().defaultBlockState());
            var cable = (CableBlockEntity) level.getBlockEntity(at);
            // The machine feeder part goes on the cable's east side, which faces the liquid
            // generator.
            cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER);
            MachineFeederLogic feeder = cable.part(Direction.EAST).feeder;
            ItemStack pattern = new ItemStack(NexusItems.ENCODED_PATTERN.get());
            // Two inputs, 1000 units of lava in slot 0 and one dirt in slot 1, make one stone. The
            // generator cannot take the dirt, so the whole push must fail.
            pattern.set(NexusComponents.ENCODED_PATTERN.get(), new EncodedPattern(true,
                    List.of(new EncodedPattern.Entry(0, VirtualKeys.fluid(FluidKey.of(Fluids.LAVA)), 1000),
                            new EncodedPattern.Entry(1, ItemKey.of(Items.DIRT), 1)),
                    List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.STONE), 1))));
            // The pattern is written into the feeder's first slot and read back through
            // getPatterns, so the feeder's own parsing is what gets pushed.
            feeder.patterns().setStackInSlot(0, pattern);
            // The push has to return false and must also leave no lava in the generator, which the
            // tank check below confirms.
            assertFalse(feeder.pushPattern(feeder.getPatterns().get(0), null));
            // Nor does lava stay from a fill rolled back through the generator's fuel tank, which gives nothing back.
            try (var tx = Transaction.openRoot()) {
                // The insert reports all 1000 units as accepted, but the transaction closes
                // without a commit, so the fill is rolled back.
                assertEquals(1000, level.getCapability(Capabilities.Fluid.BLOCK, at.east(), null).insert(FluidResource.of(Fluids.LAVA), 1000, tx));
            }
            var generator = (LiquidGeneratorBlockEntity) level.getBlockEntity(at.east());
            // After the rollback the generator's tank must be empty again.
            assertTrue(generator.tank().isEmpty(), "no lava in the tank");
            // Energy taken and rolled back stays, though the generator takes none back.
            generator.energy().set(1000);
            // Any amount over zero taken inside the uncommitted transaction must be restored when
            // it closes.
            try (var tx = Transaction.openRoot()) { assertTrue(level.getCapability(Capabilities.Energy.BLOCK, at.east(), null).extract(100, tx) > 0); }
            // Back at exactly the 1000 set before the extract.
            assertEquals(1000, generator.energy().getEnergyStored(), "the rolled back energy");
            // The refused push must not leave the feeder waiting to send lava.
            assertFalse(feeder.isBusy(), "no lava left waiting");
            for (BlockPos p : List.of(at, at.east())) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j12ProductionController() {
        Hosted.gameTests("productionControllerKeepsStock");
    }

    @Test
    void j13LogicController() {
        Hosted.gameTests("moveKeepsTheChestAtTheNumber", "signalRuleFollowsRedstone", "craftRuleOrdersWhenTheNetworkRunsLow");
    }

    @Test
    void j14StockSensor() {
        Hosted.gameTests("levelEmitterFollowsStock");
        // The sensor's signal: full while the network holds 10 diamonds of the 5 asked, none once 6 are taken.
        ServerLevel level = Hosted.server().overworld();
        BlockPos at = new BlockPos(3400, 64, 4000);
        Network network = Hosted.drive(level, at, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        level.setBlockAndUpdate(at.east(), NexusBlocks.LEVEL_EMITTER.get().defaultBlockState());
        LevelEmitterBlockEntity sensor = (LevelEmitterBlockEntity) level.getBlockEntity(at.east());
        sensor.item().setItem(0, new ItemStack(Items.DIAMOND));
        // Threshold 5: with 10 diamonds stored, 10 is at least 5, so the signal is 15. After 6 are
        // taken, 4 is below 5, so the signal is 0.
        sensor.setThreshold(5);
        network.storage().insert(ItemKey.of(Items.DIAMOND), 10, false);
        // Twenty ticks give the sensor time to read the network before the signal is checked.
        Hosted.ticks(20);
        assertEquals(15, level.getSignal(at.east(), Direction.EAST));
        network.storage().extract(ItemKey.of(Items.DIAMOND), 6, false);
        Hosted.ticks(20);
        assertEquals(0, level.getSignal(at.east(), Direction.EAST));
        // The sensor is removed first and then the drive it stood beside.
        level.setBlockAndUpdate(at.east(), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void j15ScreenParts() {
        Hosted.gameTests("stockMonitorShowsTheAmount", "orderPanelShowsRunningOrders", "machineTerminalIsACablePart");
    }

    @Test
    void j16Antenna() {
        Hosted.gameTests("wirelessLinkJoinsSubNetworks", "wirelessLinkRange", "quantumLinkAcrossDimensions",
                "antennaExtendsWirelessRange");
        // A range amplifier shift-clicked into antenna A's screen links B, 150 blocks away; taken out, it splits them.
        Hosted.elsewhere(3600.5, () -> {
            ServerLevel level = Hosted.player().level();
            BlockPos a = Hosted.player().blockPosition().offset(0, 0, 3);
            // The second antenna is 150 blocks east of the first.
            BlockPos b = a.east(150);
            // Each site has a drive with a basic cell underneath and an antenna on top, tuned to
            // the same frequency 7 with its link switched on.
            for (BlockPos at : List.of(a, b)) {
                Hosted.drive(level, at.below(), new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
                level.setBlockAndUpdate(at, NexusBlocks.ANTENNA.get().defaultBlockState());
                ((AntennaBlockEntity) level.getBlockEntity(at)).setFrequency(7);
                ((AntennaBlockEntity) level.getBlockEntity(at)).setLinkEnabled(true);
            }
            // The 12 diamonds go only into A's network, so B can only see them through the link.
            NetworkManager.find(level, a).storage().insert(ItemKey.of(Items.DIAMOND), 12, false);
            // The supplier rereads B's stored diamonds on every call, so the same check gives the
            // count before and after each move.
            LongSupplier seen = () -> NetworkManager.find(level, b).storage().computeInventory().get(ItemKey.of(Items.DIAMOND));
            assertEquals(0, seen.getAsLong(), "150 blocks is beyond the base range");
            Hosted.player().getInventory().add(new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
            // Using the top of antenna A opens its screen, and one tick lets the menu open before
            // the shift-click.
            Minecraft.getInstance().input(Hosted.use(a, Direction.UP));
            Hosted.ticks(1);
            // Only the slot in the player's inventory matches, so the shift-click moves the
            // amplifier into the antenna.
            quickMove(s -> s.getItem().is(NexusItems.RANGE_AMPLIFIER.get()) && s.container instanceof Inventory);
            assertEquals(12, seen.getAsLong(), "B's network sees A's diamonds");
            // The reverse test picks the amplifier's slot in the antenna's own container, so the
            // shift-click moves it back out.
            quickMove(s -> s.getItem().is(NexusItems.RANGE_AMPLIFIER.get()) && !(s.container instanceof Inventory));
            assertEquals(0, seen.getAsLong(), "and no longer without the amplifier");
            // Clearing the inventory removes the amplifier it now holds, so no item is left for
            // other tests.
            Hosted.player().getInventory().clearContent();
            for (BlockPos at : List.of(a, b, a.below(), b.below())) level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j17RouterController() {
        Hosted.gameTests("routerExposesNetworkToAnyMod");
    }

    @Test
    void j18AccessControl() {
        Hosted.gameTests("accessControlFollowsTheOwner");
        // A second player without the right to configure breaks a network block as a player does: refused.
        Hosted.elsewhere(3200.5, () -> {
            ServerLevel level = Hosted.player().level();
            UUID owner = Hosted.player().getUUID();
            BlockPos at = Hosted.player().blockPosition().offset(0, 0, 3);
            level.setBlockAndUpdate(at, NexusBlocks.DRIVE.get().defaultBlockState());
            ((NetworkNodeBlockEntity) level.getBlockEntity(at)).setOwner(owner, 0);
            // Everyone except the owner gets only VIEW rights on this owner's networks.
            NetworkAccess.get(Hosted.server()).setEveryone(owner, NetworkAccess.VIEW);
            // The second player is constructed here but not added to the server's player list.
            ServerPlayer second = new ServerPlayer(Hosted.server(), level,
                    new GameProfile(UUID.randomUUID(), "Second"));
            // Breaking goes through the player's game mode, and the call returns whether the block
            // was destroyed.
            boolean broken = second.gameMode.destroyBlock(at);
            // Full access is given back before any assertion, so a failed check still leaves later
            // tests with ALL.
            NetworkAccess.get(Hosted.server()).setEveryone(owner, NetworkAccess.ALL);
            assertFalse(broken);
            assertEquals(NexusBlocks.DRIVE.get(), level.getBlockState(at).getBlock(), "the drive stays");
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j19Diagnostics() {
        Hosted.gameTests("diagnosticsFindTheProblems", "probeShowsNetworkAntennaAndProcessor");
    }

    @Test
    void j20Energy() {
        Hosted.gameTests("energyCellKeepsChargeWhenBroken", "generatorChargesNetworkThroughCable",
                "liquidGeneratorBurnsLavaIntoTheNetwork", "solarPanelNeedsDaylightAndOpenSky", "solarPanelIsTwoBlocksTall");
        // The player breaks a charged cell and places its drop again: the charge goes with it.
        Hosted.elsewhere(3000.5, () -> {
            ServerLevel level = Hosted.player().level();
            BlockPos at = Hosted.player().blockPosition().offset(0, 0, 3);
            // The stone below gives the dropped cell a block to be placed back on.
            level.setBlockAndUpdate(at.below(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(at, NexusBlocks.ENERGY_CELL.get().defaultBlockState());
            ((EnergyCellBlockEntity) level.getBlockEntity(at)).insert(4120, false);
            Minecraft.getInstance().input("break " + at.getX() + " " + at.getY() + " " + at.getZ());
            // The drop is the first item entity inside the cell's block space.
            ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(at)).get(0);
            Hosted.player().setItemInHand(InteractionHand.MAIN_HAND, drop.getItem());
            // Discarding the entity after copying its stack into the hand stops it being picked up
            // or counted again.
            drop.discard();
            // Using the top face of the stone places the held cell back at the same position.
            Minecraft.getInstance().input(Hosted.use(at.below(), Direction.UP));
            assertEquals(4120, ((EnergyCellBlockEntity) level.getBlockEntity(at)).stored(), "the placed cell's charge");
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at.below(), Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j21Machines() {
        Hosted.gameTests("refinerNeedsPowerAndMakesDust", "chipPressMakesLogicChip", "infuserMakesNexiumAndSilicon");
        // A powered infuser with a cristalite block and 3 crystals: a 4th shift-clicked in starts the budding cristalite.
        Hosted.elsewhere(3800.5, () -> {
            ServerLevel level = Hosted.player().level();
            BlockPos at = Hosted.player().blockPosition().offset(0, 0, 3);
            level.setBlockAndUpdate(at, NexusBlocks.INFUSER.get().defaultBlockState());
            MachineBlockEntity infuser = (MachineBlockEntity) level.getBlockEntity(at);
            // 20,000 energy is set directly so the infuser can run without a generator.
            infuser.energy().set(20_000);
            infuser.items().setStackInSlot(0, new ItemStack(NexusItems.CRISTALITE_BLOCK.get()));
            // Three crystals wait in input slot 1 beside the block in slot 0, one fewer than the
            // comment above says starts the budding cristalite.
            infuser.items().setStackInSlot(1, new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 3));
            // Five ticks run with three crystals before the fourth is added.
            Hosted.ticks(5);
            Hosted.player().getInventory().add(new ItemStack(NexusItems.NEXITE_CRYSTAL.get()));
            Minecraft.getInstance().input(Hosted.use(at, Direction.UP));
            Hosted.ticks(1);
            // The shift-click moves the single crystal from the player's inventory, so slot 1 goes
            // from 3 to 4.
            quickMove(s -> s.getItem().is(NexusItems.NEXITE_CRYSTAL.get()) && s.container instanceof Inventory);
            assertEquals(4, infuser.items().getStackInSlot(1).getCount());
            // Up to 600 single ticks, stopping as soon as the output slot holds something.
            for (int i = 0; i < 600 && infuser.items().getStackInSlot(infuser.outputSlot()).isEmpty(); i++) Hosted.ticks(1);
            assertTrue(infuser.items().getStackInSlot(infuser.outputSlot()).is(NexusItems.BUDDING_CRISTALITE.get()));
            // Through its capabilities, moves rolled back leave the infuser as it was, though its inputs give
            // nothing back, its output takes nothing back and its energy goes nowhere; a committed insert lands.
            var items = level.getCapability(Capabilities.Item.BLOCK, at, null);
            var energy = level.getCapability(Capabilities.Energy.BLOCK, at, null);
            // The charge is read before the rolled-back energy insert so it can be compared
            // afterwards.
            int charge = infuser.energy().getEnergyStored();
            var crystal = ItemResource.of(new ItemStack(NexusItems.NEXITE_CRYSTAL.get()));
            // Slot 1 was used up by the craft, so one crystal fits. The transaction is not
            // committed, so it is rolled back.
            try (var tx = Transaction.openRoot()) { assertEquals(1, items.insert(1, crystal, 1, tx)); }
            // One item is taken from the output and rolled back, which leaves the single budding
            // cristalite in place.
            try (var tx = Transaction.openRoot()) { assertEquals(1, items.extract(infuser.outputSlot(), items.getResource(infuser.outputSlot()), 1, tx)); }
            // The insert reports all 100 as accepted inside an uncommitted transaction.
            try (var tx = Transaction.openRoot()) { assertEquals(100, energy.insert(100, tx)); }
            assertTrue(infuser.items().getStackInSlot(1).isEmpty(), "the rolled back input");
            assertEquals(1, infuser.items().getStackInSlot(infuser.outputSlot()).getCount(), "the rolled back output");
            assertEquals(charge, infuser.energy().getEnergyStored(), "the rolled back energy");
            // This time commit is called before the transaction closes, so the crystal stays.
            try (var tx = Transaction.openRoot()) { items.insert(1, crystal, 1, tx); tx.commit(); }
            assertEquals(1, infuser.items().getStackInSlot(1).getCount(), "the committed input");
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j22Cristalite() {
        Hosted.gameTests("cristaliteGrowsFromBuddingBlocks", "newOresDropTheirRawMaterials");
    }

    @Test
    void j23LegacyPorts() {
        Hosted.gameTests("oldPortBlocksTurnIntoCableParts", "oldScreenBlocksTurnIntoParts");
    }

    @Test
    void j36OrderCompletedTrigger() {
        // A demo of its own, whose processors no earlier order keeps busy, and a requester who has made no advancement.
        Hosted.player().setPos(0.5, 64, -3071.5);
        // The demo is built at this new position, not reused from the demo made earlier.
        Hosted.command("/nexus demo");
        // The network is found four blocks along +Z, the same place j02 looks for it.
        Network network = NetworkManager.find(Hosted.player().level(), Hosted.player().blockPosition().offset(0, 0, 4));
        ServerPlayer requester = new ServerPlayer(Hosted.server(), Hosted.player().level(),
                new GameProfile(UUID.randomUUID(), "Requester"));
        // The requester is added to the player list so the advancement message reaches a listener.
        Hosted.server().getPlayerList().placeNewPlayer(requester);
        List<String> chat = new ArrayList<>();
        // Only messages sent to the requester are recorded, so announcements meant for the host
        // player are not counted.
        ServerPlayer.ClientLink link = new ServerPlayer.ClientLink() {
            @Override
            public void message(ServerPlayer to, Component message, boolean overlay) {
                if (to == requester) chat.add(message.getString());
            }
        };
        ServerPlayer.CLIENT_LINKS.add(link);
        // The finally block removes the listener and the requester and moves the player, even if
        // an assertion fails.
        try {
            // Every processor is told to cancel this job, and the test then waits until none still
            // runs it.
            UUID cancelled = order(network, requester);
            network.crafting().processors().forEach(p -> p.cancel(cancelled));
            waitFor(network, cancelled);
            // The cancelled order must not produce the advancement message.
            assertEquals(List.of(), chat, "a cancelled order makes no advancement");
            // Two orders are submitted before either is waited for, and only one announcement may
            // follow.
            UUID first = order(network, requester);
            UUID second = order(network, requester);
            waitFor(network, first);
            waitFor(network, second);
            // The list must hold exactly one message.
            assertEquals(List.of("Requester has made the advancement [Order Up]"), chat,
                    "the first completed order makes the advancement, announced once");
        } finally {
            ServerPlayer.CLIENT_LINKS.remove(link);
            Hosted.server().getPlayerList().remove(requester);
            // The player is moved to a fixed spot after the test.
            Hosted.player().setPos(0.5, 64, -2047.5);
        }
    }

    /** Orders four sticks for the requester; the job's id. */
    private static UUID order(Network network, ServerPlayer requester) {
        // If submit does not return a Started result, assertInstanceOf fails the test; otherwise
        // it returns the cast result, whose jobId is the value returned.
        return assertInstanceOf(CraftingService.SubmitResult.Started.class,
                network.crafting().submit(ItemKey.of(Items.STICK), 4, requester.getUUID())).jobId();
    }

    /** Ticks until no processor runs the job (the demo's production controller may keep them busy first). */
    private static void waitFor(Network network, UUID job) {
        // At most 60 rounds of 20 ticks, which is 1200 ticks. It returns early once no processor
        // lists a job with this id, and returns without failing if the limit runs out.
        for (int i = 0; i < 60 && network.crafting().processors().stream()
                .anyMatch(p -> p.jobs().stream().anyMatch(j -> j.id.equals(job))); i++) {
            Hosted.ticks(20);
        }
    }

    /** A shift-click, as the open screen sends it, on the first slot of the open menu that matches. */
    private static void quickMove(Predicate<Slot> which) {
        // The click is made on the client side, on whatever menu the local player has open.
        Minecraft mc = Minecraft.getInstance();
        // Slots are checked in menu order, and orElseThrow fails the test if no slot matches.
        Slot slot = mc.player.containerMenu.slots.stream().filter(which).findFirst().orElseThrow();
        // Button 0 with QUICK_MOVE sends the same click as a shift-click on that slot index.
        mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, slot.index, 0,
                ContainerInput.QUICK_MOVE, mc.player);
        // Twenty ticks let the server handle the click and the network settle before the caller
        // asserts.
        Hosted.ticks(20);
    }
}
