/*
 * Game tests that check how a stone crafting job counts its returned results. Each scenario builds
 * the same rig: a storage chest with cobblestone, a cable line, a processor, a machine chest
 * behind a machine feeder with a cobblestone-to-stone pattern, an output chest behind an Importer,
 * a second storage chest and an Interface. It then submits a stone job and waits until the job is
 * fully dispatched. Next it brings stone back by one or more routes, or makes storage moves that
 * are not results. Finally it asserts on the job's awaiting and received counts, whether the job
 * has left the processor, and what the chests hold.
 */
package dev.nexus.gametest;

import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.InterfaceBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.crafting.CraftingJob;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.JobSummary;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Game tests for the per-job return tracking: results of a job are counted
 * where they enter (importers, interfaces, machine feeders) and measured
 * against what the job still waits for, so they are never credited to two
 * jobs at once.
 */
public final class CraftingReturnGameTests {
    /**
     * Only static helpers and test methods live here, so no instance is made.
     */
    private CraftingReturnGameTests() {}

    /**
     * The item every submitted job asks for and the output of the pattern the rig encodes.
     */
    private static final ItemKey STONE = ItemKey.of(Items.STONE);

    /**
     * First cable block, at z=0 of the cable line, used as the point where the network is looked
     * up.
     */
    private static final BlockPos CABLE_START = new BlockPos(2, 1, 0);
    /**
     * Sits east of the cable block at (2,1,1), so it joins the network through that cable.
     */
    private static final BlockPos PROCESSOR = new BlockPos(3, 1, 1);
    /**
     * One block past the last cable at z=5, so the Interface touches the end of the line.
     */
    private static final BlockPos INTERFACE = new BlockPos(2, 1, 6);

    /**
     * Holds the block entities the scenarios fill, empty or count; positions in it are the ones
     * built by rig.
     */
    private record Rig(ChestBlockEntity storage, ChestBlockEntity machine, ChestBlockEntity output,
                       ChestBlockEntity storage2, InterfaceBlockEntity iface) {}

    /** A storage chest with the given cobblestone behind an inventory connector, a cable line, a
     *  processor, a machine chest with a machine feeder holding a cobblestone-to-stone pattern,
     *  an output chest with an Importer, a second storage chest behind an inventory connector
     *  and an Interface. */
    private static Rig rig(GameTestHelper h, boolean advancedProcessor, int cobblestone) {
        // The cobblestone is the pattern input; with a 1:1 pattern a job of 4 uses 4 of the 8,
        // which is why the first scenario expects 4 left.
        ChestBlockEntity storage = chest(h, new BlockPos(0, 1, 0), new ItemStack(Items.COBBLESTONE, cobblestone));
        // Each part sits at x=1 facing west, toward the chest at x=0 in the same row, and touches
        // the cable at x=2 on its other side.
        NexusGameTests.part(h, new BlockPos(1, 1, 0), PartType.INVENTORY_CONNECTOR, Direction.WEST);
        // Cables from z=0 to z=5 link every part at x=1, the processor at x=3 and the Interface at
        // z=6 into one network.
        for (int z = 0; z <= 5; z++) h.setBlock(new BlockPos(2, 1, z), NexusBlocks.CABLE.get());
        // Only the two-job scenario passes true; the other scenarios use the basic processor.
        h.setBlock(PROCESSOR, advancedProcessor
                ? NexusBlocks.CRAFTING_PROCESSOR_ADVANCED.get() : NexusBlocks.CRAFTING_PROCESSOR.get());

        ChestBlockEntity machine = chest(h, new BlockPos(0, 1, 2));
        // The feeder's logic object is kept so its pattern slot can be filled directly.
        MachineFeederLogic feeder = NexusGameTests.part(h, new BlockPos(1, 1, 2),
                PartType.MACHINE_FEEDER, Direction.WEST).feeder;
        ItemStack card = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        // One cobblestone in, one stone out, so the amount of stone a job asks for equals the
        // cobblestone it needs.
        card.set(NexusComponents.ENCODED_PATTERN.get(), new EncodedPattern(true,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.COBBLESTONE), 1)),
                List.of(new EncodedPattern.Entry(0, STONE, 1))));
        // Placing the card in pattern slot 0 is what lets the crafting service plan stone through
        // this feeder.
        feeder.patterns().setStackInSlot(0, card);

        ChestBlockEntity output = chest(h, new BlockPos(0, 1, 3));
        NexusGameTests.part(h, new BlockPos(1, 1, 3), PartType.IMPORTER, Direction.WEST);
        // A second storage chest behind a connector, so stone can appear in storage without
        // passing an importer.
        ChestBlockEntity storage2 = chest(h, new BlockPos(0, 1, 4));
        NexusGameTests.part(h, new BlockPos(1, 1, 4), PartType.INVENTORY_CONNECTOR, Direction.WEST);

        h.setBlock(INTERFACE, NexusBlocks.INTERFACE.get());
        // The Interface's block entity is read back after placement so scenarios can insert
        // through its external handler.
        return new Rig(storage, machine, output, storage2, Tests.be(h, INTERFACE));
    }

    /** Place a chest and fill its first slots with the given stacks. */
    private static ChestBlockEntity chest(GameTestHelper h, BlockPos pos, ItemStack... items) {
        h.setBlock(pos, Blocks.CHEST);
        ChestBlockEntity chest = Tests.be(h, pos);
        // Stacks fill slots from 0 upward; with no stacks the chest is left empty.
        for (int i = 0; i < items.length; i++) chest.setItem(i, items[i]);
        return chest;
    }

    private static Network network(GameTestHelper h) {
        // Positions in the helper are relative to the test structure, so the cable position is
        // made absolute before the lookup.
        Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(CABLE_START));
        // Fails the test when no network exists at the cable yet.
        if (n == null) throw new IllegalStateException("no network");
        return n;
    }

    private static CraftingProcessorBlockEntity cpu(GameTestHelper h) {
        return Tests.be(h, PROCESSOR);
    }

    private static UUID submit(GameTestHelper h, int amount) {
        // Any result other than Started fails the test with that result's text, so callers can
        // rely on a job id.
        var result = network(h).crafting().submit(STONE, amount, null);
        if (result instanceof CraftingService.SubmitResult.Started started) return started.jobId();
        throw new IllegalStateException("job did not start: " + result);
    }

    private static @Nullable CraftingJob job(GameTestHelper h, UUID id) {
        // Searches only this processor's jobs; a null result is how scenarios tell that a job
        // finished or was cancelled.
        for (CraftingJob j : cpu(h).jobs()) if (j.id.equals(id)) return j;
        return null;
    }

    private static void dispatched(GameTestHelper h, UUID id, int amount) {
        CraftingJob j = job(h, id);
        // Throws while the job is missing, not fully dispatched or waiting for a different amount,
        // so thenWaitUntil retries it every tick until all three hold.
        h.assertTrue(j != null && j.allDispatched() && j.awaiting.get(STONE) == amount,
                "job dispatched and waiting for " + amount + " stone: " + (j == null ? "gone" : j.awaiting.get(STONE)));
    }

    /** Put {@code amount} stone into the empty slots of the chest, up to 64 per slot. */
    private static void deliver(ChestBlockEntity chest, int amount) {
        // Occupied slots are skipped and each empty slot gets up to 64; for 70 stone the first
        // empty slot gets 64 and the next gets 6. Whatever is left when empty slots run out is not
        // placed.
        for (int slot = 0; slot < chest.getContainerSize() && amount > 0; slot++) {
            if (chest.getItem(slot).isEmpty()) {
                int n = Math.min(64, amount);
                chest.setItem(slot, new ItemStack(Items.STONE, n));
                amount -= n;
            }
        }
    }

    /** Remove up to {@code amount} of an item from the chest. */
    private static void take(ChestBlockEntity chest, net.minecraft.world.item.Item item, int amount) {
        for (int slot = 0; slot < chest.getContainerSize() && amount > 0; slot++) {
            if (chest.getItem(slot).is(item)) {
                // removeItem returns what it took, so its count is subtracted; taking 6 from slots
                // of 4 and 10 empties the first and takes 2 from the second.
                amount -= chest.removeItem(slot, amount).getCount();
            }
        }
    }

    private static int count(ChestBlockEntity chest, net.minecraft.world.item.Item item) {
        int sum = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            // Adds up every matching slot, so stacks split across slots are counted together.
            if (chest.getItem(i).is(item)) sum += chest.getItem(i).getCount();
        }
        return sum;
    }

    /** Insert stone through the Interface's external handler into the network. */
    private static void viaInterface(Rig rig, int amount) {
        // Slot 0 of the external handler, not simulated; any leftover fails the test so a partial
        // insert cannot skew the counts.
        var rest = rig.iface().external().insertItem(0, new ItemStack(Items.STONE, amount), false);
        if (!rest.isEmpty()) throw new IllegalStateException("the Interface refused " + rest.getCount());
    }

    // ----- scenarios -----

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void resultThroughTheSameFeeder(GameTestHelper h) {
        // 8 cobblestone in storage and a job of 4 stone.
        Rig rig = rig(h, false, 8);
        UUID id = submit(h, 4);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 4))
                .thenExecute(() -> { rig.machine().clearContent(); deliver(rig.machine(), 4); }) // feeder brings back
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, id) == null, "job finished");
                    h.assertTrue(count(rig.storage(), Items.STONE) == 4 && count(rig.machine(), Items.STONE) == 0,
                            "the feeder brought the 4 stone back");
                    // 8 - 4 = 4 cobblestone left after the feeder took the job's inputs.
                    h.assertTrue(count(rig.storage(), Items.COBBLESTONE) == 4, "4 cobblestone used");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void resultThroughAnotherImporter(GameTestHelper h) {
        Rig rig = rig(h, false, 8);
        UUID id = submit(h, 4);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 4))
                .thenExecute(() -> deliver(rig.output(), 4)) // stone arrives via a different importer
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, id) == null, "job finished although the stone came back through an Importer");
                    h.assertTrue(count(rig.storage(), Items.STONE) == 4 && count(rig.output(), Items.STONE) == 0,
                            "4 stone stored once");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void resultThroughSeveralWays(GameTestHelper h) {
        Rig rig = rig(h, false, 8);
        // 6 = 2 via the Interface + 2 via the Importer + 1 via the feeder + 1 via the second
        // storage chest.
        UUID id = submit(h, 6);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 6))
                .thenExecute(() -> {
                    viaInterface(rig, 2);                          // 2 via the interface
                    deliver(rig.output(), 2);                      // 2 via the importer
                    // Empties the pushed cobblestone again so only the one stone sits in the
                    // machine.
                    rig.machine().clearContent();
                    deliver(rig.machine(), 1);                     // 1 via the machine feeder
                    deliver(rig.storage2(), 1);                    // 1 via the storage connector
                })
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, id) == null, "job finished with results from four different ways in");
                    // Stone may end up in either storage chest, so the two are summed.
                    h.assertTrue(count(rig.storage(), Items.STONE) + count(rig.storage2(), Items.STONE) == 6,
                            "exactly 6 stone in storage");
                })
                .thenSucceed();
    }

    /** The waiting progress a client sees, taken directly from the summaries. */
    private static JobSummary.Step stoneStep(GameTestHelper h) {
        // Walks every summary and step and returns the first step whose output is stone.
        for (JobSummary s : cpu(h).summaries()) for (JobSummary.Step step : s.steps()) {
            if (step.output().equals(STONE)) return step;
        }
        throw new IllegalStateException("no stone step");
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void partialDeliveriesShowProgress(GameTestHelper h) {
        // 20 cobblestone for a job of 20, so storage holds enough for the whole job.
        Rig rig = rig(h, false, 20);
        UUID id = submit(h, 20);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 20))
                .thenExecute(() -> {
                    viaInterface(rig, 5);
                    JobSummary.Step step = stoneStep(h);
                    // Progress is total minus remaining; after 5 arrive, remaining must be 15.
                    h.assertTrue(step.total() == 20 && step.total() - step.remaining() == 5,
                            "5/20, got " + (step.total() - step.remaining()) + "/" + step.total());
                    viaInterface(rig, 8);
                    step = stoneStep(h);
                    // 5 + 8 = 13 received, and the step must still report that it is waiting.
                    h.assertTrue(step.total() - step.remaining() == 13 && step.waiting(), "13/20 and still waiting");
                    // 20 - 13 = 7, matching the step's remaining count.
                    h.assertTrue(job(h, id).awaiting.get(STONE) == 7, "7 left");
                    viaInterface(rig, 7);
                    // Checked in the same step as the insert, so the count must change at
                    // insertion time, not on a later tick.
                    h.assertTrue(job(h, id).awaiting.isEmpty() && job(h, id).received.get(STONE) == 20,
                            "20/20 received");
                })
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, id) == null, "job finished at 20/20");
                    h.assertTrue(count(rig.storage(), Items.STONE) == 20, "20 stone stored");
                })
                .thenSucceed();
    }

    /** Two jobs want the same stone: results go to the oldest job first. */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void twoJobsShareResultsWithoutDoubleCounting(GameTestHelper h) {
        // Both jobs must be on this one processor, because job() only searches its list.
        Rig rig = rig(h, true, 8);
        UUID first = submit(h, 4);
        UUID[] second = new UUID[1];
        h.startSequence()
                .thenExecuteAfter(2, () -> second[0] = submit(h, 4))
                .thenWaitUntil(() -> {
                    dispatched(h, first, 4);
                    dispatched(h, second[0], 4);
                })
                .thenExecute(() -> {
                    // 6 stone for two jobs of 4: the older job takes 4 and the other the remaining
                    // 2, so 6 are credited in total.
                    viaInterface(rig, 6);
                    CraftingJob a = job(h, first), b = job(h, second[0]);
                    h.assertTrue(a.awaiting.get(STONE) == 0 && a.received.get(STONE) == 4,
                            "the oldest job gets its 4 first");
                    h.assertTrue(b.awaiting.get(STONE) == 2 && b.received.get(STONE) == 2,
                            "the other gets the 2 left, not 6");
                })
                .thenWaitUntil(() -> h.assertTrue(job(h, first) == null, "first job finished"))
                .thenExecute(() -> {
                    h.assertTrue(job(h, second[0]) != null && job(h, second[0]).awaiting.get(STONE) == 2,
                            "second still waits for 2");
                    // The last 2 complete the second job; 4 + 4 = 8 stone end up in storage.
                    viaInterface(rig, 2);
                })
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, second[0]) == null, "second job finished");
                    h.assertTrue(count(rig.storage(), Items.STONE) == 8, "8 stone in total, counted once");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void internalMovesAndStockDoNotCount(GameTestHelper h) {
        Rig rig = rig(h, false, 8);
        UUID id = submit(h, 4);
        // Done before the job is dispatched, so these 10 stone are stock that exists before any
        // result.
        deliver(rig.storage(), 10); // 10 stone already in stock
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 4))
                .thenExecute(() -> {
                    Network n = network(h);
                    // These 3 stay in storage, while the extract and reinsert of 5 below cancel
                    // out.
                    n.storage().insert(STONE, 3, false);     // stock inserted directly
                    h.assertTrue(n.storage().extract(STONE, 5, false) == 5, "taken out");
                    n.storage().insert(STONE, 5, false);     // put them back
                    // Moving 6 stone between storage chests leaves the total unchanged.
                    take(rig.storage(), Items.STONE, 6);     // stock moved from one storage chest...
                    deliver(rig.storage2(), 6);              // ...to the other - internal noise
                })
                // Give the network time to (wrongly) count the noise.
                .thenExecuteAfter(80, () -> {
                    CraftingJob j = job(h, id);
                    h.assertTrue(j != null && j.received.get(STONE) == 0 && j.awaiting.get(STONE) == 4,
                            "nothing counted as a result: received "
                                    + (j == null ? "-" : j.received.get(STONE)));
                    viaInterface(rig, 4); // the real result finishes the job
                })
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, id) == null, "finished by the real result");
                    // 10 stock + 3 inserted + 4 results = 17; the 6 moved between chests are still
                    // counted once.
                    h.assertTrue(count(rig.storage(), Items.STONE) + count(rig.storage2(), Items.STONE) == 17,
                            "10 + 3 + 4 stone, none lost or doubled");
                })
                .thenSucceed();
    }

    /** Stone arriving in connected storage finishes the job; a later result in the machine is left alone. */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void sameItemFromAnotherSourceIsCountedOnce(GameTestHelper h) {
        Rig rig = rig(h, false, 8);
        UUID id = submit(h, 4);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 4))
                .thenExecute(() -> deliver(rig.storage2(), 6)) // 6 arrive in connected storage
                .thenWaitUntil(() -> h.assertTrue(job(h, id) == null, "job finished from the stone that arrived"))
                .thenExecute(() -> deliver(rig.machine(), 4))  // a later result appears in the machine
                .thenExecuteAfter(40, () -> {
                    // Reads the network's own inventory rather than one chest, so all 6 are
                    // counted wherever they landed.
                    long stored = network(h).storage().computeInventory().get(STONE);
                    h.assertTrue(stored == 6, "the 6 stone that arrived are in storage, counted once: " + stored);
                    // The 4 stay in the machine because no job waits for stone any more.
                    h.assertTrue(count(rig.machine(), Items.STONE) == 4, "the later result is not pulled: no job waits for it");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void cancelledJobLetsResultsGoToStorage(GameTestHelper h) {
        Rig rig = rig(h, false, 8);
        UUID id = submit(h, 4);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 4))
                .thenExecute(() -> h.assertTrue(cpu(h).cancel(id), "cancel"))
                .thenWaitUntil(() -> h.assertTrue(job(h, id) == null, "cancelled job removed"))
                .thenExecute(() -> {
                    // A claim for 4 stone yields 0 once no job waits for stone.
                    h.assertTrue(network(h).crafting().claimReturn(STONE, 4, true) == 0,
                            "nobody waits for stone any more");
                    // Stone from a pattern that was already running arrives after the cancel and
                    // is expected to go to storage.
                    viaInterface(rig, 4); // the already running pattern comes back later
                })
                .thenWaitUntil(() -> h.assertTrue(count(rig.storage(), Items.STONE) == 4,
                        "the late result is simply stored"))
                .thenSucceed();
    }

    /** Reloading the machine mid-job keeps the received progress (and the age). */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void progressSurvivesSaveAndLoad(GameTestHelper h) {
        Rig rig = rig(h, false, 8);
        UUID id = submit(h, 4);
        h.startSequence()
                .thenWaitUntil(() -> dispatched(h, id, 4))
                .thenExecute(() -> {
                    viaInterface(rig, 1); // progress 1/4
                    RegistryAccess reg = h.getLevel().registryAccess();
                    CraftingProcessorBlockEntity cpu = cpu(h);
                    // Recorded before the save so the job's age can be compared after loading.
                    long created = job(h, id).createdAt;
                    // Saving and loading the same block entity round-trips the job list through
                    // NBT.
                    CompoundTag saved = cpu.saveWithoutMetadata(reg);
                    cpu.loadWithComponents(NbtBridge.input(saved, reg));
                    // The job is looked up again after loading rather than reusing an earlier
                    // reference.
                    CraftingJob j = job(h, id);
                    h.assertTrue(j != null && j.awaiting.get(STONE) == 3 && j.received.get(STONE) == 1
                                    && j.createdAt == created,
                            "progress 1/4 and age kept after loading");
                    h.assertTrue(j.state == CraftingJob.State.RUNNING, "still running");
                    // The 3 still awaited after 1 of 4 arrived before the reload.
                    viaInterface(rig, 3);
                })
                .thenWaitUntil(() -> {
                    h.assertTrue(job(h, id) == null, "finished after loading");
                    h.assertTrue(count(rig.storage(), Items.STONE) == 4, "4 stone stored");
                })
                .thenSucceed();
    }
}
