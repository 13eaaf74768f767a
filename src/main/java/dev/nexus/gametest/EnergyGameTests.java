/*
 * Checks in-game that network devices draw no energy, while generators, solar panels, cells,
 * exporters and wireless or Quantum antenna links move it, and that storage and crafting work over
 * those links. Each test builds blocks in an empty template, most around the layout from
 * storedDiamonds (a chest, a cable with a connector, a second cable). It then asserts on the
 * Network that NetworkManager returns for one cable position. Timed tests use startSequence,
 * succeedWhen or runAfterDelay so checks wait for ticks or are retried; the others assert and call
 * succeed at once. Cross-dimension tests build a second network in a force-loaded Nether chunk
 * with netherSide, and must call clearNether on every way out.
 */
package dev.nexus.gametest;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.wireless.WirelessAccess;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.integration.probe.NexusProbe;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.LiquidFuel;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.machine.SolarPanelBlockEntity;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * The energy model checked in-game: devices using no energy, each way of
 * charging, energy cells keeping their charge when broken, and the wireless
 * and Quantum links.
 */
public final class EnergyGameTests {

    /**
     * Batch name passed to the annotation of the energy and probe tests; the wireless and Quantum
     * tests leave the batch out.
     */
    static final String ENERGY = "nexus_energy";

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private EnergyGameTests() {}

    /**
     * Resolves a template-relative position to an absolute one before the lookup. It throws
     * instead of returning null, so a missing network fails the test with the position in the
     * message rather than as a later null dereference.
     */
    private static Network network(GameTestHelper h, BlockPos anyMember) {
        var n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(anyMember));
        if (n == null) throw new IllegalStateException("no network at " + anyMember);
        return n;
    }

    /**
     * Replaces whatever is at pos with a new chest, then fills slots 0, 1, 2 and so on with the
     * given stacks in order; with no stacks the chest stays empty.
     */
    private static ChestBlockEntity chest(GameTestHelper h, BlockPos pos, ItemStack... items) {
        h.setBlock(pos, Blocks.CHEST);
        var chest = (ChestBlockEntity) Tests.be(h, pos);
        for (int i = 0; i < items.length; i++) {
            chest.setItem(i, items[i]);
        }
        return chest;
    }

    /**
     * Adds up every slot that holds the item, so stacks split across slots count together; for
     * example, 3 planks in slot 0 and 1 in slot 4 give 4.
     */
    private static int count(ChestBlockEntity chest, Item item) {
        int sum = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(item)) {
                sum += chest.getItem(i).getCount();
            }
        }
        return sum;
    }

    /** Chest at (0,1,0) with an inventory connector on the cable at (1,1,0), another cable at (2,1,0), no cell. */
    private static ChestBlockEntity storedDiamonds(
            GameTestHelper h, int diamonds) {
        // With diamonds = 0 the stack is empty, so the chest starts empty and callers such as
        // craftingRunsWithoutEnergy fill its slots themselves.
        var chest = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.DIAMOND, diamonds));
        // The connector goes on the WEST face of the cable at x 1, toward the chest at x 0; the
        // cable at x 2 is the position that tests pass to network(...).
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        ((CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0))).addPart(Direction.WEST, PartType.INVENTORY_CONNECTOR);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        return chest;
    }

    /**
     * Places any energy-cell block, plain or creative, and charges it with insert(energy, false).
     * The return of insert is ignored, so callers read stored() when the exact charge matters.
     */
    private static EnergyCellBlockEntity cell(
            GameTestHelper h, BlockPos pos, Block block, long energy) {
        h.setBlock(pos, block);
        var cell = (EnergyCellBlockEntity) Tests.be(h, pos);
        cell.insert(energy, false);
        return cell;
    }

    /** Nothing uses energy: the network works without any, and a cell attached later keeps its charge. */
    @GameTest(template = "empty", batch = ENERGY, timeoutTicks = 200)
    public static void networkDevicesUseNoEnergy(GameTestHelper h) {
        // Builds the storage, a terminal panel at x 3, and a crafting processor at (3,1,1). There
        // is no cell and no generator anywhere, so the network's energy store must read 0.
        storedDiamonds(h, 10);
        NexusGameTests.part(h, new BlockPos(3, 1, 0), PartType.TERMINAL_PANEL, Direction.NORTH);
        h.setBlock(new BlockPos(3, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        var diamond = ItemKey.of(Items.DIAMOND);
        // One-element array so the first step's lambda can store the cell and a later step can
        // read it; a lambda can only capture a local variable that is effectively final.
        var cell = new EnergyCellBlockEntity[1];
        // Waits 2 ticks for the network to form, then 40 more ticks during which any consumer
        // would have drawn from the 10000 FE cell.
        h.startSequence()
                .thenExecuteAfter(2, () -> {
                    var n = network(h, new BlockPos(2, 1, 0));
                    h.assertTrue(n.energy().stored() == 0, "no cell, no generator");
                    h.assertTrue(
                            n.storage().computeInventory().get(diamond) == 10,
                            "the storage works without energy");
                    h.assertTrue(
                            n.storage().insert(ItemKey.of(Items.IRON_INGOT), 5, false) == 5,
                            "and takes items");
                    // the cell arrives only now: nothing must use it
                    cell[0] = cell(h, new BlockPos(2, 1, 1), NexusBlocks.ENERGY_CELL.get(), 10_000);
                })
                .thenExecuteAfter(40, () -> h.assertTrue(
                        cell[0].stored() == 10_000,
                        "40 ticks later the cell still has all 10000 FE (nothing uses it), has "
                                + cell[0].stored()))
                .thenSucceed();
    }

    /** A solar panel needs daylight and open sky; its output charges the network. */
    @GameTest(template = "empty", batch = ENERGY, timeoutTicks = 200)
    public static void solarPanelNeedsDaylightAndOpenSky(GameTestHelper h) {
        // Plain: 20 FE/t in the sun, 8 in the rain, nothing at night;
        // advanced: 80/10 and still nothing without sky above.
        h.assertTrue(
                SolarPanelBlockEntity.rateFor(SolarPanelBlockEntity.Sun.SUN, false)
                                == 20
                        && SolarPanelBlockEntity.rateFor(
                                        SolarPanelBlockEntity.Sun.RAIN, false)
                                == 8
                        && SolarPanelBlockEntity.rateFor(
                                        SolarPanelBlockEntity.Sun.NIGHT, false)
                                == 0,
                "20 FE/t in sun, 8 in rain, 0 at night");
        // The advanced rate is checked for NO_SKY only; the plain panel is not checked under a
        // roof here, only in the world setup below.
        h.assertTrue(
                SolarPanelBlockEntity.rateFor(SolarPanelBlockEntity.Sun.SUN, true)
                                == 80
                        && SolarPanelBlockEntity.rateFor(
                                        SolarPanelBlockEntity.Sun.NIGHT, true)
                                == 10
                        && SolarPanelBlockEntity.rateFor(
                                        SolarPanelBlockEntity.Sun.NO_SKY, true)
                                == 0,
                "advanced: 80 in sun, 10 at night, 0 under a roof");

        // Time and weather are fixed before the panels are placed. The open panel's reading then
        // depends on this setup, not on the level's current time or weather.
        var level = h.getLevel();
        h.setTime(6000L); // noon: full sun
        var weather = level.getWeatherData();
        weather.setClearWeatherTime(6000); // the clear window keeps the weather from flipping
        weather.setRaining(false);
        weather.setThundering(false);

        // The empty cell at (1,1,0) touches the cable at (1,1,1), and the open panel sits on that
        // cable at (1,2,1). The charge can only reach the cell through the cable.
        cell(h, new BlockPos(1, 1, 0), NexusBlocks.ENERGY_CELL.get(), 0);
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(1, 2, 1), NexusBlocks.SOLAR_PANEL.get());
        // a panel with stone two blocks above it
        h.setBlock(new BlockPos(4, 1, 1), NexusBlocks.SOLAR_PANEL.get());
        // The stone at y 3 leaves air directly above the panel at y 2. This shows that a block two
        // up still takes away the sky, which is why the failure message prints both blocks above.
        h.setBlock(new BlockPos(4, 3, 1), Blocks.STONE);

        var open = (SolarPanelBlockEntity) Tests.be(h, new BlockPos(1, 2, 1));
        var roofed = (SolarPanelBlockEntity) Tests.be(h, new BlockPos(4, 1, 1));
        // Despite the name, this is the cell's block entity; its stored() is the charge the
        // network passed on.
        var network = (EnergyCellBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        // Waits until the panels have read their sky and the open one has charged the cell.
        h.succeedWhen(() -> {
            h.assertTrue(
                    roofed.sun() == SolarPanelBlockEntity.Sun.NO_SKY
                            && roofed.energy().getEnergyStored() == 0,
                    "under a roof: no sky, nothing made: sun="
                            + roofed.sun() + " energy=" + roofed.energy().getEnergyStored() + " above="
                            + h.getLevel().getBlockState(roofed.getBlockPos().above(2)) + " up1="
                            + h.getLevel().getBlockState(roofed.getBlockPos().above()));
            h.assertTrue(
                    open.sun() == SolarPanelBlockEntity.Sun.SUN,
                    "open sky at noon: sun, is " + open.sun());
            // At the 20 FE/t asserted above for a plain panel in sun, 200 FE takes at least 10
            // ticks of charging, so succeedWhen retries until then.
            h.assertTrue(network.stored() >= 200, "the panel charged the network through the cable: "
                    + network.stored());
        });
    }

    /** The way energy arrives: generator -> cable -> cell. */
    @GameTest(template = "empty", batch = ENERGY, timeoutTicks = 200)
    public static void generatorChargesNetworkThroughCable(GameTestHelper h) {
        // The cell at (2,1,1) touches the cable at (2,1,0), and the generator sits on that cable
        // at (2,2,0), so the charge has to pass through the cable.
        storedDiamonds(h, 1);
        var cell = cell(h, new BlockPos(2, 1, 1), NexusBlocks.ENERGY_CELL.get(), 0);
        h.setBlock(new BlockPos(2, 2, 0), NexusBlocks.GENERATOR.get());
        var gen = (GeneratorBlockEntity) Tests.be(h, new BlockPos(2, 2, 0));
        // One coal in input slot 0 is the only fuel; it must yield more than 500 FE at the cell.
        gen.items().insertItem(0, new ItemStack(Items.COAL), false);
        h.succeedWhen(() -> {
            var n = network(h, new BlockPos(2, 1, 0));
            h.assertTrue(
                    cell.stored() > 500,
                    "the generator charged the cell through the cable, cell has " + cell.stored());
            // inputPerTick is read from the network, not the cell, so this also checks that the
            // network records the incoming flow.
            h.assertTrue(n.energy().inputPerTick() > 0, "the Energy tab sees the input");
        });
    }

    /** An energy exporter part on a cable powers a machine from the network. */
    @GameTest(template = "empty", batch = ENERGY, timeoutTicks = 100)
    public static void energyExporterPowersMachine(GameTestHelper h) {
        // The network needs a cell to have a buffer to export.
        cell(
                h,
                new BlockPos(0, 1, 0),
                NexusBlocks.CREATIVE_ENERGY_CELL.get(),
                0);
        // The creative cell at x 0 and the refiner at x 2 both touch this one cable.
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
        // a machine beside the cable
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.REFINER.get());
        // The exporter goes on the cable's EAST face, toward the refiner; addPart returns false if
        // the part cannot be added, which fails the test at once.
        var cable = (CableBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        h.assertTrue(cable.addPart(Direction.EAST, PartType.ENERGY_EXPORTER), "energy exporter on the cable");
        var refiner = (MachineBlockEntity) Tests.be(h, new BlockPos(2, 1, 0));
        // Exact equality: the refiner must end at 20000 FE, not merely hold some charge. The
        // creative cell got 0 FE from the helper, so the energy comes from that block itself.
        h.succeedWhen(() -> h.assertTrue(
                refiner.energy().getEnergyStored()
                        == 20000,
                "the refiner is filled from the network, has "
                        + refiner.energy().getEnergyStored()));
    }

    /** No power anywhere: a crafting job still starts and finishes. */
    @GameTest(template = "empty", batch = ENERGY, timeoutTicks = 400)
    public static void craftingRunsWithoutEnergy(GameTestHelper h) {
        // An empty chest with its connector: the log is taken from here and the planks are counted
        // here.
        var chest = storedDiamonds(h, 0);
        chest.setItem(0, new ItemStack(Items.OAK_LOG, 1)); // the pattern's one input

        // The assembler at x 3 and the processor at (2,1,1) both touch the cable at x 2.
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ASSEMBLER.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        var assembler = (AssemblerBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        var card = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        // The assembler's pattern: 1 log -> 4 planks.
        card.set(
                NexusComponents.ENCODED_PATTERN.get(),
                new EncodedPattern(
                        false,
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_LOG), 1)),
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_PLANKS), 4))));
        // Slot 0 of the assembler's pattern inventory holds the card; this is what lets the
        // network's crafting offer planks.
        assembler.patterns().setStackInSlot(0, card);

        // Submits after 1 tick so the network exists, and only a Started result passes. One run of
        // the pattern turns 1 log into 4 planks, which covers the request for 4 exactly.
        h.startSequence()
                .thenExecuteAfter(1, () -> h.assertTrue(
                        network(h, new BlockPos(2, 1, 0))
                                        .crafting()
                                        .submit(ItemKey.of(Items.OAK_PLANKS), 4, null)
                                instanceof CraftingService.SubmitResult.Started,
                        "job starts with no energy in the network"))
                .thenWaitUntil(
                        () -> h.assertTrue(count(chest, Items.OAK_PLANKS) == 4,
                        "the job finishes, planks " + count(chest, Items.OAK_PLANKS)))
                .thenSucceed();
    }

    /**
     * The cell keeps its charge when broken: the drop carries an Energy
     * component with what it had, and placing it again restores it.
     */
    @GameTest(template = "empty", batch = ENERGY)
    public static void energyCellKeepsChargeWhenBroken(GameTestHelper h) {
        // Charged to 5000 FE through the helper before the drop is built.
        var cell = cell(h, new BlockPos(0, 1, 0), NexusBlocks.ENERGY_CELL.get(), 5000);

        // getDrops with the block entity builds the drops that breaking the block would give,
        // without removing it; the cell at (0,1,0) stays in place.
        var drops = Block.getDrops(
                cell.getBlockState(), h.getLevel(), cell.getBlockPos(), cell);
        // getOrDefault with 0L makes a drop that lacks the Energy component fail the equality
        // check instead of throwing.
        h.assertTrue(
                drops.size() == 1
                        && drops.get(0).getOrDefault(NexusComponents.ENERGY.get(), 0L) == 5000L,
                "the dropped cell carries 5000 FE: " + drops);

        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.ENERGY_CELL.get());
        var placed = (EnergyCellBlockEntity) Tests.be(h, new BlockPos(1, 1, 0));
        // applyComponentsFromItemStack copies the item's data components into the new block
        // entity, as placing the item would, without a player.
        placed.applyComponentsFromItemStack(drops.get(0));
        h.assertTrue(placed.stored() == 5000, "placing it again restores the charge, has " + placed.stored());
        h.succeed();
    }

    /**
     * Places an antenna, sets its frequency and turns its link on; tests that need the link off
     * switch it afterwards.
     */
    private static AntennaBlockEntity antenna(GameTestHelper h, BlockPos pos, int frequency) {
        h.setBlock(pos, NexusBlocks.ANTENNA.get());
        var a = (AntennaBlockEntity) Tests.be(h, pos);
        a.setFrequency(frequency);
        a.setLinkEnabled(true);
        return a;
    }

    /**
     * Wireless linking: same frequency joins the networks, another frequency
     * or link off keeps them separate, private frequencies only link their
     * own owner unless both sides are public.
     */
    @GameTest(template = "empty")
    public static void wirelessLinkJoinsSubNetworks(GameTestHelper h) {
        // nextInt(8999) gives 0..8998, so freq falls in 1000..9998, making a clash with another
        // test's antenna in the same world unlikely.
        int freq = 1000 + h.getLevel().getRandom().nextInt(8999);

        storedDiamonds(h, 12);
        var a = antenna(h, new BlockPos(3, 1, 0), freq);
        // the second network: a separate cable with its own antenna
        h.setBlock(new BlockPos(5, 1, 6), NexusBlocks.CABLE.get());
        // Starts b on a different frequency, freq + 1, or 1 when freq is 9999; for example, 4321
        // gives 4322.
        var b = antenna(h, new BlockPos(6, 1, 6), freq == 9999 ? 1 : freq + 1);
        var diamond = ItemKey.of(Items.DIAMOND);
        // Looks the far network up again on each call, so every assertion sees the network as it
        // stands after the change before it.
        LongSupplier far =
                () -> network(h, new BlockPos(5, 1, 6)).storage().computeInventory().get(diamond);

        // No tick passes between these checks, so frequency, link and owner changes must take
        // effect at once.
        h.assertTrue(far.getAsLong() == 0, "different frequencies: separate networks, sees " + far.getAsLong());
        b.setFrequency(freq);
        h.assertTrue(
                far.getAsLong() == 12, "same frequency: the far cable sees the 12 diamonds, sees " + far.getAsLong());
        // Identity comparison: after linking, both cables must resolve to the very same Network
        // object, not two networks that share contents.
        h.assertTrue(
                network(h, new BlockPos(5, 1, 6)) == network(h, new BlockPos(2, 1, 0)),
                "both sides are one network");

        b.setLinkName("Outpost");
        // A's first status line must contain the digit 1, the number of antennas linked to it.
        h.assertTrue(
                a.linkStatus().get(0).getString().contains("1"), "antenna A lists 1 linked antenna: " + a.linkStatus());

        b.setLinkEnabled(false);
        h.assertTrue(far.getAsLong() == 0, "link off: split again, sees " + far.getAsLong());

        b.setLinkEnabled(true);
        // A mock player becomes b's owner, so a and b no longer share an owner; while both are
        // private, the shared frequency must not link them.
        var other = h.makeMockPlayer(GameType.SURVIVAL);
        b.setOwner(other);
        h.assertTrue(far.getAsLong() == 0, "another owner's frequency is private, sees " + far.getAsLong());
        a.setPublic(true);
        b.setPublic(true);
        h.assertTrue(far.getAsLong() == 12, "both public: linked again, sees " + far.getAsLong());

        // Broken antenna: the link goes down
        h.setBlock(new BlockPos(3, 1, 0), Blocks.AIR);
        // Replacing A with air removes one end of the link, so the far side must see 0 at once.
        h.assertTrue(far.getAsLong() == 0, "antenna broken: link gone, sees " + far.getAsLong());
        h.succeed();
    }

    /** Base range, the Range Amplifier that adds to it, and the Quantum Module that removes it. */
    @GameTest(template = "empty")
    public static void wirelessLinkRange(GameTestHelper h) {
        // These block entities are made with new and never placed; reaches must work from their
        // positions and upgrade slots alone.
        var state = NexusBlocks.ANTENNA.get().defaultBlockState();
        var near = new AntennaBlockEntity(BlockPos.ZERO, state);
        var far = new AntennaBlockEntity(new BlockPos(150, 0, 0), state);
        // 150 blocks is more than the base range of 64.
        h.assertTrue(!near.reaches(far), "150 blocks is beyond the base range of 64");

        // a Range Amplifier in either antenna extends both
        far.upgrades().setStackInSlot(0, new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
        // Base 64 plus the amplifier gives 192 ≥ 150. The amplifier sits in far while near calls
        // reaches, so either antenna's upgrades count.
        h.assertTrue(near.reaches(far), "one Range Amplifier on either antenna (192) is enough");

        var veryFar = new AntennaBlockEntity(new BlockPos(100_000, 0, 0), state);
        h.assertTrue(!near.reaches(veryFar), "100000 blocks: too far");
        // A module on near alone is enough for reaches, whatever the distance; 100000 blocks fails
        // without it.
        near.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));
        h.assertTrue(near.reaches(veryFar), "a Quantum Module links at any distance");
        h.succeed();
    }

    /**
     * Builds the Nether side in a force-loaded chunk: the antenna at
     * {@code at}, a cable east of it, a drive with a basic cell east of the
     * cable, a processor south of the cable and an assembler above it with
     * the log -> planks pattern encoded.
     */
    private static AntennaBlockEntity netherSide(ServerLevel nether, BlockPos at, int frequency) {
        // Shifting a block coordinate right by 4 gives its chunk index, negatives included; for
        // example, x 32068 is in chunk 2004. The forced chunk stays loaded and ticking with no
        // player nearby.
        var chunkX = at.getX() >> 4;
        var chunkZ = at.getZ() >> 4;
        nether.setChunkForced(chunkX, chunkZ, true);
        // clear the box first so it stands the same in every attempt
        for (int dx = -1; dx <= 4; dx++) {
            // The box spans x -1..4, y -1..2 and z -1..2 around the antenna. It covers the cable,
            // drive, processor and assembler, and the cell that quantumLinkSharesEnergy puts at
            // east().north().
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 2; dz++) {
                    nether.setBlockAndUpdate(
                            at.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The block entities are fetched below after these placements, so the blocks must be set
        // first.
        nether.setBlockAndUpdate(at, NexusBlocks.ANTENNA.get().defaultBlockState());
        nether.setBlockAndUpdate(
                at.east(), NexusBlocks.CABLE.get().defaultBlockState());
        nether.setBlockAndUpdate(
                at.east(2), NexusBlocks.DRIVE.get().defaultBlockState());
        nether.setBlockAndUpdate(
                at.east().south(),
                NexusBlocks.CRAFTING_PROCESSOR.get().defaultBlockState());
        nether.setBlockAndUpdate(
                at.east().above(),
                NexusBlocks.ASSEMBLER.get().defaultBlockState());
        // the drive's cell and the planks pattern
        ((DriveBlockEntity) nether.getBlockEntity(at.east(2)))
                .cells()
                .setStackInSlot(
                        0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        // The same log to planks card as in craftingRunsWithoutEnergy; the Nether side has no
        // logs, so it can only craft with logs reached through the link.
        var card = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        card.set(
                NexusComponents.ENCODED_PATTERN.get(),
                new EncodedPattern(
                        false,
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_LOG), 1)),
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_PLANKS), 4))));
        ((AssemblerBlockEntity) nether.getBlockEntity(at.east().above())).patterns().setStackInSlot(0, card);
        // Returned with the link on and no upgrade; callers put the Quantum Module in an upgrade
        // slot themselves (slot 1 in one test, slot 0 in the other).
        var antenna = (AntennaBlockEntity) nether.getBlockEntity(at);
        antenna.setFrequency(frequency);
        antenna.setLinkEnabled(true);
        return antenna;
    }

    /**
     * Clears the same box that netherSide builds, then releases the forced chunk. Those blocks lie
     * outside the test's own structure, so nothing else removes them.
     */
    private static void clearNether(ServerLevel nether, BlockPos at) {
        for (int dx = -1; dx <= 4; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 2; dz++) {
                    nether.setBlockAndUpdate(
                            at.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        nether.setChunkForced(at.getX() >> 4, at.getZ() >> 4, false);
    }

    /**
     * A Quantum Module on both antennas links networks across dimensions:
     * storage and patterns are shared, nothing is duplicated, and turning the
     * link off separates them again.
     */
    @GameTest(template = "empty", timeoutTicks = 1200)
    public static void quantumLinkAcrossDimensions(GameTestHelper h) {
        int freq = 1000 + h.getLevel().getRandom().nextInt(8999);
        // getLevel returns null when the server has no Nether; the assertion reports that instead
        // of a later NullPointerException.
        var nether = h.getLevel().getServer().getLevel(Level.NETHER);
        h.assertTrue(nether != null, "the test server has a Nether");
        // a random box in a far region
        var at = new BlockPos(
                16 * (2000 + h.getLevel().getRandom().nextInt(2000)) + 4,
                100,
                16 * (2000 + h.getLevel().getRandom().nextInt(2000)) + 4);

        // Overworld side: 12 diamonds and 3 logs, the antenna and its Quantum Module
        var chest = storedDiamonds(h, 12);
        // Three logs in slot 1 beside the 12 diamonds in slot 0; the Nether craft uses one, so 2
        // must remain.
        chest.setItem(1, new ItemStack(Items.OAK_LOG, 3));
        var here = antenna(h, new BlockPos(3, 1, 0), freq);
        // At first only the Overworld antenna has a module, which the first assertion in the try
        // block relies on.
        here.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));

        // Nether side: 5 gold ingots only in its own network, and its antenna
        // without a module yet.
        var there = netherSide(nether, at, freq);
        // The Nether network is found through the cable east of the antenna; the 5 gold go
        // straight into its own storage.
        var far = NetworkManager.get(nether).getNetwork(at.east());
        far.storage().insert(ItemKey.of(Items.GOLD_INGOT), 5, false);

        var diamond = ItemKey.of(Items.DIAMOND);
        var gold = ItemKey.of(Items.GOLD_INGOT);
        var planks = ItemKey.of(Items.OAK_PLANKS);
        // Both suppliers look the network up again on each call, so every check sees the networks
        // as they are after the step before it.
        Supplier<Network> overworld = () -> network(h, new BlockPos(2, 1, 0));
        Supplier<Network> nether2 = () -> NetworkManager.get(nether).getNetwork(at.east());

        // Any failure in this synchronous part clears the Nether box before rethrowing, so a
        // failed attempt leaves nothing behind.
        try {
            h.assertTrue(overworld.get().storage().computeInventory().get(gold) == 0, "Quantum only on one side: no link");

            // Adding the second module links the two sides at once; the next assertions run
            // without waiting a tick.
            there.upgrades().setStackInSlot(1, new ItemStack(NexusItems.QUANTUM_MODULE.get()));

            h.assertTrue(
                    overworld.get().storage().computeInventory().get(gold) == 5,
                    "Overworld sees the 5 gold of the Nether");
            h.assertTrue(
                    nether2.get().storage().computeInventory().get(diamond) == 12,
                    "the Nether sees the 12 diamonds of the Overworld");

            // Taking from the Nether side removes from the Overworld chest.
            h.assertTrue(nether2.get().storage().extract(diamond, 4, false) == 4, "the Nether takes 4 diamonds");
            // 12 - 4 = 8 diamonds are left in the Overworld chest.
            h.assertTrue(
                    overworld.get().storage().computeInventory().get(diamond) == 8,
                    "they really left the Overworld chest");
            // Only the 5 gold that exist can be taken, not 50.
            h.assertTrue(
                    overworld.get().storage().extract(gold, 50, false) == 5,
                    "taking 50 gold gives only the 5 that exist");
            // After all 5 gold are taken through the Overworld, the Nether's own view must show 0,
            // so no copy was left on either side.
            h.assertTrue(
                    nether2.get().storage().computeInventory().get(gold) == 0, "no gold left in the Nether: nothing duplicated");

            // One Nether antenna linked, so the first status line contains 1.
            h.assertTrue(
                    here.linkStatus().get(0).getString().contains("1"),
                    "the antenna lists the Nether antenna: " + here.linkStatus());
            h.assertTrue(overworld.get().crafting().canCraft(planks), "the Nether pattern is offered to the Overworld");
            // Delegated rather than Started: the Overworld has no assembler, so the job is handed
            // across the link to the Nether pattern.
            var delegated = overworld.get().crafting().submit(planks, 4, null);
            h.assertTrue(
                    delegated instanceof CraftingService.SubmitResult.Delegated,
                    "the order goes through the link: " + delegated);
        } catch (RuntimeException e) {
            clearNether(nether, at);
            throw e;
        }

        // Once crafted, the 4 planks are visible from the Overworld and exist
        // only once across both sides.
        h.succeedWhen(() -> {
            // succeedWhen retries this every tick until it passes or the 1200-tick timeout; a
            // timeout would end the test without clearNether, hence the late cleanup below.
            try {
                h.assertTrue(
                        overworld.get().storage().computeInventory().get(planks) == 4,
                        "4 planks crafted in the Nether, visible in the Overworld");
                h.assertTrue(
                        overworld.get().storage().computeInventory().get(ItemKey.of(Items.OAK_LOG)) == 2,
                        "one Overworld log was used");
            } catch (RuntimeException e) {
                // 1150 leaves 50 ticks before the 1200-tick timeout; earlier failures only
                // rethrow, so the next retry still has the Nether side.
                if (h.getTick() > 1150) {
                    clearNether(nether, at); // clean up before the timeout
                }
                throw e;
            }
            // Each side's native count is read separately. computeInventory shows both sides over
            // the link, so the sum of the two native counts shows whether the planks were
            // duplicated.
            long here4 = overworld.get().storage().computeNativeInventory().get(planks);
            long there4 = nether2.get().storage().computeNativeInventory().get(planks);
            h.assertTrue(here4 + there4 == 4, "exactly 4 planks exist, in one side or the other: " + here4 + " + " + there4);

            // unpairing: each side only its own goods
            there.setLinkEnabled(false);
            h.assertTrue(
                    overworld.get().storage().computeInventory().get(planks) == here4,
                    "link off: only its own planks are seen again");
            h.assertTrue(
                    overworld.get().storage().computeInventory().get(gold) == 0
                            && overworld.get().crafting().craftableKeys().isEmpty(),
                    "and no Nether pattern");

            // Runs only when every check above passed on this retry.
            clearNether(nether, at);
        });
    }

    /** The Quantum Link carries energy too: a full Overworld cell charges an empty Nether cell without creating FE. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void quantumLinkSharesEnergy(GameTestHelper h) {
        // Unlike the test above, this one does not check that the Nether exists.
        int freq = 1000 + h.getLevel().getRandom().nextInt(8999);
        var nether = h.getLevel().getServer().getLevel(Level.NETHER);
        var at = new BlockPos(
                16 * (2000 + h.getLevel().getRandom().nextInt(2000)) + 4,
                100,
                16 * (2000 + h.getLevel().getRandom().nextInt(2000)) + 4);

        // Overworld: a cell with 400000 FE. Nether: an empty one, next to its cable.
        var full = cell(h, new BlockPos(2, 1, 0), NexusBlocks.ENERGY_CELL.get(), 400_000);
        var here = antenna(h, new BlockPos(3, 1, 0), freq);
        here.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));

        var there = netherSide(nether, at, freq);
        // Both antennas carry a module in slot 0 before the empty cell is placed beside the Nether
        // cable, at east().north().
        there.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));
        nether.setBlockAndUpdate(
                at.east().north(), NexusBlocks.ENERGY_CELL.get().defaultBlockState());
        var empty = (EnergyCellBlockEntity) nether.getBlockEntity(at.east().north());
        // Total before any transfer, 400000 + 0; later the sum may drop by up to 20000 FE but
        // never rise.
        long total = full.stored() + empty.stored();

        // Checked once after 50 ticks with no retry; finally clears the Nether whether the
        // assertions pass or throw.
        h.runAfterDelay(50, () -> {
            try {
                // More than 100000 FE in 50 ticks means over 2000 FE per tick through the link.
                h.assertTrue(
                        empty.stored() > 100_000,
                        "the empty Nether cell was charged through the link: " + empty.stored());
                long now = full.stored() + empty.stored();
                h.assertTrue(now <= total && now >= total - 20_000, "no FE created: " + total + " -> " + now);
                h.succeed();
            } finally {
                clearNether(nether, at);
            }
        });
    }

    /** The probe lines of a block entity, each as its translation key followed by its arguments. */
    private static List<String> probeKeys(BlockEntity be) {
        // write fills the tag from the block entity, and lines turns the tag back into components.
        // Each component is cast to TranslatableContents and rendered as key plus Arrays.toString
        // of its arguments; for example, key k with arguments 0 and 50000 gives "k[0, 50000]".
        var data = new CompoundTag();
        NexusProbe.write(be, data);
        var keys = new ArrayList<String>();
        NexusProbe.lines(data, c -> keys.add(
                ((TranslatableContents) c.getContents()).getKey()
                        + Arrays.toString(
                                ((TranslatableContents) c.getContents())
                                        .getArgs())));
        return keys;
    }

    /**
     * The network probe from the outside: an antenna reports its network's
     * energy buffer and its link, a processor its jobs and no link.
     */
    @GameTest(template = "empty", batch = ENERGY)
    public static void probeShowsNetworkAntennaAndProcessor(GameTestHelper h) {
        // A powered box.
        cell(h, new BlockPos(2, 1, 0), NexusBlocks.ENERGY_CELL.get(), 50000);
        // The processor at (2,1,1) and the antenna at (3,1,0) both touch the 50000 FE cell at
        // (2,1,0).
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        var a = antenna(h, new BlockPos(3, 1, 0), 1000 + h.getLevel().getRandom().nextInt(8999));
        a.setLinkName("Base");

        var antenna = probeKeys(a);
        // Matching on the key plus "[" accepts any arguments; the energy figures themselves are
        // not checked here.
        h.assertTrue(antenna.stream().anyMatch(k -> k.startsWith("nexus_systems.probe.energy[")), "energy line: " + antenna);
        h.assertTrue(antenna.stream().anyMatch(k -> k.startsWith("nexus_systems.probe.link_named[")
                && k.contains("Base")), "link line with the name: " + antenna);
        // contains compares whole strings, so the linked line must have exactly one argument, 0.
        h.assertTrue(antenna.contains("nexus_systems.probe.linked[0]"), "0 linked antennas: " + antenna);

        var cpu = probeKeys(Tests.be(h, new BlockPos(2, 1, 1)));
        // The prefix "[0, " means the first argument is 0 and at least one more follows.
        h.assertTrue(cpu.stream().anyMatch(k -> k.startsWith("nexus_systems.probe.jobs[0, ")),
                "jobs line: " + cpu);
        h.assertTrue(cpu.stream().noneMatch(k -> k.startsWith("nexus_systems.probe.link")),
                "no link line on the processor: " + cpu);

        // Energy arriving must never be described as "in use".
        h.assertTrue(antenna.stream().noneMatch(k -> k.startsWith("nexus_systems.probe.usage")),
                "no usage line (devices use nothing): " + antenna);

        // Without the cell the probe reports 0 FE stored.
        h.setBlock(new BlockPos(2, 1, 0), Blocks.AIR);
        // Waits 3 ticks after the cell is removed, then the energy line's first argument must be
        // 0.
        h.runAfterDelay(3, () -> {
            var empty = probeKeys(a);
            h.assertTrue(empty.stream().anyMatch(k -> k.startsWith("nexus_systems.probe.energy[0, ")),
                    "the cell is gone: 0 FE stored, the network still works: " + empty);
            h.succeed();
        });
    }

    /**
     * The Wireless Terminal from another dimension: out of reach without a
     * Quantum Module, with a failure key that says why, and in reach with one.
     */
    @GameTest(template = "empty")
    public static void wirelessTerminalFromAnotherDimension(GameTestHelper h) {
        storedDiamonds(h, 4);
        var antenna = antenna(h, new BlockPos(3, 1, 0), 1000 + h.getLevel().getRandom().nextInt(8999));
        antenna.setLinkEnabled(false); // no link: the network stands alone
        // The terminal's binding is the cable at (2,1,0), given as dimension plus absolute
        // position.
        var link = GlobalPos.of(h.getLevel().dimension(), h.absolutePos(new BlockPos(2, 1, 0)));
        var nether = h.getLevel().getServer().getLevel(Level.NETHER);
        // A fake player in the Nether puts the terminal in a different dimension from the network.
        var inNether =
                FakePlayerFactory.getMinecraft(nether);

        // reach returns null when out of reach, and failureKey names the translation key that
        // explains why.
        h.assertTrue(
                WirelessAccess.reach(inNether, link) == null,
                "no Quantum Module: the Nether is out of reach");
        h.assertTrue(
                WirelessAccess.failureKey(inNether, link)
                        .equals("nexus_systems.wireless.other_dimension"),
                "and the message says why");

        // Only the network's antenna gets the module, with its link still off, and the Nether
        // player is then reached.
        antenna.upgrades().setStackInSlot(0, new ItemStack(NexusItems.QUANTUM_MODULE.get()));
        var reached = WirelessAccess.reach(inNether, link);
        h.assertTrue(
                reached != null && reached.storage().computeInventory().get(ItemKey.of(Items.DIAMOND)) == 4,
                "with a Quantum Module the terminal works from the Nether and sees the 4 diamonds");
        h.succeed();
    }

    /**
     * The Liquid Generator: pipes and buckets fill it with lava, lava charges
     * the network's cell at its own rate, and the leftover fuel survives the
     * block being broken and placed again.
     */
    @GameTest(template = "empty", batch = ENERGY, timeoutTicks = 200)
    public static void liquidGeneratorBurnsLavaIntoTheNetwork(GameTestHelper h) {
        storedDiamonds(h, 1);
        var cell = cell(h, new BlockPos(2, 1, 1), NexusBlocks.ENERGY_CELL.get(), 0);
        h.setBlock(new BlockPos(2, 2, 0), NexusBlocks.LIQUID_GENERATOR.get());
        var gen = (LiquidGeneratorBlockEntity) Tests.be(h, new BlockPos(2, 2, 0));

        // fluidInput is the handler that pipes use; it must refuse water (fill returns 0) and give
        // nothing back on drain.
        var tank = gen.fluidInput;
        var water = new FluidStack(Fluids.WATER, 1000);
        h.assertTrue(
                tank.fill(water, IFluidHandler.FluidAction.EXECUTE) == 0,
                "water is not a fuel");

        // 500 mB comes through the handler, and a bucket adds 1000 mB below, so the tank holds
        // 1500 mB before burning starts.
        var lava = new FluidStack(Fluids.LAVA, 500);
        h.assertTrue(
                tank.fill(lava, IFluidHandler.FluidAction.EXECUTE) == 500,
                "pipes fill it with lava");
        // The fuel cannot be drained back out.
        h.assertTrue(tank.drain(100, IFluidHandler.FluidAction.EXECUTE).isEmpty(),
                "nothing drains the fuel back out");

        // The lava bucket goes into slot 0, and the emptied bucket is expected in slot 1.
        gen.items().setStackInSlot(0, new ItemStack(Items.LAVA_BUCKET));
        h.startSequence()
                .thenExecuteAfter(3, () -> {
                    h.assertTrue(
                            gen.items().getStackInSlot(0).isEmpty()
                                    && gen.items().getStackInSlot(1).is(Items.BUCKET),
                            "the lava bucket was poured in and the empty bucket came out below");
                    // Lava burns at 80 FE/t, the same figure as the advanced panel's sun rate.
                    h.assertTrue(gen.burning() && gen.rate() == 80, "lava burns at 80 FE/t, rate " + gen.rate());
                })
                .thenWaitUntil(() ->
                        h.assertTrue(cell.stored() > 1000, "the generator charges the network's cell: " + cell.stored())
                )
                .thenExecute(() -> {
                    int fuel = gen.tank().getFluidAmount();
                    // From the 1500 mB start, the check allows 1 to 10 mB burned, that is up to
                    // 8000 FE at 800 FE per mB.
                    h.assertTrue(fuel < 1500 && fuel >= 1500 - 10, "lava is used slowly (1 mB = 800 FE): " + fuel);
                    // the drop keeps the fuel
                    var drops = Block.getDrops(
                            h.getBlockState(new BlockPos(2, 2, 0)),
                            h.getLevel(),
                            h.absolutePos(new BlockPos(2, 2, 0)),
                            gen);
                    // get returns null when the drop has no FLUID_TANK component, which the null
                    // check catches.
                    var kept =
                            drops.get(0).get(NexusComponents.FLUID_TANK.get());
                    h.assertTrue(kept != null && kept.copy().getAmount() == fuel,
                            "the dropped generator keeps " + fuel + " mB of lava");

                    // and placing it again gives the fuel back
                    h.setBlock(new BlockPos(4, 2, 0), Blocks.AIR);
                    var placed = NexusBlocks.LIQUID_GENERATOR.get().defaultBlockState();
                    h.setBlock(new BlockPos(4, 2, 0), placed);
                    var again = (LiquidGeneratorBlockEntity) Tests.be(h, new BlockPos(4, 2, 0));
                    // Copies the drop's components, including the tank, into the new block entity,
                    // as placing the item would.
                    again.applyComponentsFromItemStack(drops.get(0));
                    h.assertTrue(again.tank().getFluidAmount() == fuel, "and placing it again gives the fuel back");
                })
                .thenSucceed();
    }

    /**
     * The tag half of the fuel rule: Mekanism's ethene sits in the c:ethene
     * tag, so a generator burns it. Checked only when such a fluid exists;
     * otherwise logged as not covered.
     */
    @GameTest(template = "empty", batch = ENERGY)
    public static void liquidGeneratorTakesOtherModsFuels(GameTestHelper h) {
        // Looking a fluid tag up in the fluid registry gives an Optional holder set; an absent set
        // or size 0 means no loaded fluid is in c:ethene.
        var ethene = BuiltInRegistries.FLUID.get(
                TagKey.create(
                        Registries.FLUID,
                        Identifier.parse("c:ethene")));
        // With no such fluid the test logs and passes, since there is nothing to check.
        if (ethene.isEmpty() || ethene.get().size() == 0) {
            NexusMod.LOG.info("no c:ethene fluid (Mekanism not loaded): liquid fuel tags not checked");
            h.succeed();
            return;
        }
        // Takes the first fluid in the tag.
        var fluid = ethene.get().get(0).value();
        var fuel = LiquidFuel.of(fluid);
        // LiquidFuel.of must resolve the fluid through its tag to 1200 energy and a rate of 120
        // FE/t.
        h.assertTrue(fuel != null && fuel.energy() == 1200 && fuel.rate() == 120,
                "Mekanism's ethene burns through the c:ethene tag: " + fuel);

        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.LIQUID_GENERATOR.get());
        var gen = (LiquidGeneratorBlockEntity) Tests.be(h, new BlockPos(1, 1, 1));
        h.assertTrue(gen.fluidInput.fill(
                        new FluidStack(fluid, 1000),
                        IFluidHandler.FluidAction.EXECUTE)
                == 1000, "the tank takes it");
        NexusMod.LOG.info("liquid fuel from another mod checked: {}",
                BuiltInRegistries.FLUID.getKey(fluid));
        // No cell or cable is placed here, so the check reads the generator's own buffer and
        // retries until it burns at 120 FE/t.
        h.succeedWhen(() -> h.assertTrue(gen.rate() == 120 && gen.energy().getEnergyStored() > 0,
                "burns at 120 FE/t"));
    }
}
