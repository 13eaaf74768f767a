/*
 * Stress scenarios that succeed at once unless the nexus.stress system property is true. When
 * enabled, each builds a large cable network in the big_empty template. It then times storage,
 * terminal or crafting work with System.nanoTime and logs the results through NexusMod.LOG. Most
 * scenarios also log the server's median tick time after a delay. comb lays the shared cable
 * layout and fills drives, manyKinds supplies item keys, network resolves the grid at a position,
 * and sync pushes terminal menu updates. Each scenario runs in its own batch, and some assert that
 * no items were lost or that a given count was produced.
 */
package dev.nexus.gametest;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Scale measurements. <b>Off by default</b> — they are slow; enable them with
 * <pre>-Dnexus.stress=true</pre>.
 */
public final class StressGameTests {

    private StressGameTests() {}

    /**
     * Boolean.getBoolean reads the system property once, at class load. Only the value "true", in
     * any case, turns the scenarios on.
     */
    private static final boolean ON = Boolean.getBoolean("nexus.stress");

    private static long ms(final long start) {
        // Integer division truncates, so anything under one millisecond logs as 0.
        return (System.nanoTime() - start) / 1_000_000;
    }

    /** The test server's MSPT: the median of the recent tick times. */
    private static double mspt(final GameTestHelper helper) {
        // The array is cloned so the sort leaves the server's own tick history untouched.
        final long[] times = helper.getLevel().getServer().getTickTimesNanos().clone();
        java.util.Arrays.sort(times);
        // With an even length this picks the upper of the two middle values; for 100 entries it is
        // index 50.
        return times[times.length / 2] / 1_000_000.0;
    }

    private static void log(final String text, final Object... args) {
        NexusMod.LOG.info("[stress] " + text, args);
    }

    private static void sync(final TerminalMenu menu) {
        // An UnsupportedOperationException from broadcastChanges is swallowed so timing loops and
        // per-tick syncs keep running.
        try { menu.broadcastChanges(); } catch (final UnsupportedOperationException ignored) { }
    }

    private static Network network(final GameTestHelper helper, final BlockPos at) {
        // The relative position is made absolute before the lookup. A missing network fails the
        // test with the relative position in the message.
        final Network n = NetworkManager.get(helper.getLevel()).getNetwork(helper.absolutePos(at));
        if (n == null) {
            throw new IllegalStateException("no network at " + at);
        }
        return n;
    }

    // --- The standard scene: one big network ---

    /** Comb on the floor of the empty room: spine at x=1, a tooth on every 2nd z running along x. */
    private static void comb(final GameTestHelper helper, final int drives) {
        // Spine: cables at x=1, y=1 for z 1 to 46.
        for (int z = 1; z < 47; z++) {
            helper.setBlock(new BlockPos(1, 1, z), NexusBlocks.CABLE.get());
        }
        // Teeth on odd z (1, 3, …, 45): 23 rows of cable from x=2 to x=46, each joined to the
        // spine.
        for (int z = 1; z < 47; z += 2) {
            for (int x = 2; x < 47; x++) {
                helper.setBlock(new BlockPos(x, 1, z), NexusBlocks.CABLE.get());
            }
        }
        // Drives on the teeth: (4,2,1), (12,2,1) … (44,2,1), the next row from z=3.
        int placed = 0;
        // Each tooth takes drives at x = 4, 12, 20, 28, 36, 44, so six per tooth and 138 at most.
        // For 100 drives that is 16 full teeth plus 4 on the 17th. Both loops stop once placed
        // reaches drives.
        for (int z = 1; z < 47 && placed < drives; z += 2) {
            for (int x = 4; x < 46 && placed < drives; x += 8, placed++) {
                helper.setBlock(new BlockPos(x, 2, z), NexusBlocks.DRIVE.get());
                final var drive = (dev.nexus.blockentity.DriveBlockEntity) Tests.be(helper, new BlockPos(x, 2, z));
                // Slots 0 and 1 get ULTIMATE cells, and slots 2 and 3 get CellTier.values()[2] and
                // [3]. This needs at least four tiers.
                for (int slot = 0; slot < 4; slot++) {
                    drive.cells().setStackInSlot(slot,
                            new ItemStack(NexusItems.CELLS.get(slot < 2 ? CellTier.ULTIMATE : CellTier.values()[slot]).get()));
                }
            }
        }
    }

    /**
     * Returns one key for every registered item except air and those ItemKey.of rejects with null.
     * For each stackable item it adds `variants` more keys whose stacks carry the custom names
     * "Stress 0", "Stress 1", and so on. variants = 0 gives the plain keys only.
     */
    private static List<ItemKey> manyKinds(final int variants) {
        final List<ItemKey> keys = new ArrayList<>();
        for (final var item : BuiltInRegistries.ITEM) {
            if (item == net.minecraft.world.item.Items.AIR) {
                continue;
            }
            final ItemStack plain = new ItemStack(item);
            final ItemKey k = ItemKey.of(plain);
            if (k == null) {
                continue;
            }
            keys.add(k);
            for (int v = 0; v < variants && plain.getMaxStackSize() > 1; v++) {
                final ItemStack named = plain.copy();
                named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Stress " + v));
                keys.add(ItemKey.of(named));
            }
        }
        return keys;
    }

    // --- 0: reference point ---

    @GameTest(template = "big_empty", batch = "nexus_stress_0", timeoutTicks = 300)
    public static void stressReferenceIdleServer(final GameTestHelper helper) {
        if (!ON) {
            helper.succeed();
            return;
        }
        // The reading is taken 120 ticks in, the same delay scenarios A and D use before their
        // readings.
        helper.runAfterDelay(120L, () -> {
            log("0 reference: MSPT of the test server with nothing of NEXUS: {} ms",
                    String.format(java.util.Locale.ROOT, "%.2f", mspt(helper)));
            helper.succeed();
        });
    }

    // --- A: crafting terminal on a big network ---

    @GameTest(template = "big_empty", batch = "nexus_stress_a", timeoutTicks = 1200)
    public static void stressCraftingTerminalOnHugeNetwork(final GameTestHelper helper) {
        if (!ON) {
            helper.succeed();
            return;
        }
        // 100 drives, each with four cells, give the storage that later holds every item kind.
        comb(helper, 100);
        final Network n = network(helper, new BlockPos(1, 1, 1));

        // Fill the network: every item kind plus named variants, 64 of each.
        final List<ItemKey> keys = manyKinds(8);
        long t = System.nanoTime();
        long stored = 0;
        for (final ItemKey k : keys) {
            // insert returns the amount accepted. The sum is asserted later to equal keys.size() ×
            // 64, which proves no key was refused.
            stored += n.storage().insert(k, 64, false);
        }
        final long insert = ms(t);

        final ItemKey ingot = ItemKey.of(net.minecraft.world.item.Items.IRON_INGOT);
        // 5760 ingots are enough for 640 iron blocks at 9 ingots each. That covers the 20 single
        // crafts and the Shift + click batch.
        n.storage().insert(ingot, 5760, false);
        t = System.nanoTime();
        final dev.nexus.core.storage.KeyCounter inv = n.storage().computeInventory();
        final long list = ms(t);

        // Open the terminal as a mock player standing next to it.
        final var player = helper.makeMockServerPlayerInLevel();
        // The mock player stands at (1,2,2), beside the terminal at (1,2,1), and opens it through
        // NexusGameTests.terminal.
        player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 2))));
        final TerminalMenu menu = NexusGameTests.terminal(helper, new BlockPos(1, 2, 1), player);

        t = System.nanoTime();
        // The first sync sends the whole inventory, so it is timed on its own.
        sync(menu);
        final long firstSync = ms(t);

        final List<List<ItemStack>> wanted = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            wanted.add(List.of(new ItemStack(net.minecraft.world.item.Items.IRON_INGOT)));
        }
        // Nine single iron ingots fill the 3×3 grid, the recipe for one iron block.
        menu.fillGrid(player, wanted);

        long clicks = 0;
        long syncs = 0;
        long worst = 0;
        for (int i = 0; i < 20; i++) {
            t = System.nanoTime();
            // Each PICKUP on slot 9 is expected to put one more iron block on the cursor. After 20
            // clicks the cursor should hold 20, as asserted below.
            menu.clicked(9, 0, ContainerInput.PICKUP, player);
            final long one = ms(t);
            clicks += one;
            worst = Math.max(worst, one);
            t = System.nanoTime();
            sync(menu);
            syncs += ms(t);
        }
        final int onCursor = menu.getCarried().getCount();
        // The cursor is emptied before the batch, so the Shift + click result is counted only in
        // the player's inventory.
        menu.setCarried(ItemStack.EMPTY);

        t = System.nanoTime();
        // QUICK_MOVE on the same slot crafts repeatedly into the player inventory. The count of
        // iron blocks there is the batch result.
        menu.clicked(9, 0, ContainerInput.QUICK_MOVE, player);
        final long batch = ms(t);
        t = System.nanoTime();
        sync(menu);
        final long syncAfter = ms(t);
        final int blocks = player.getInventory().countItem(net.minecraft.world.item.Items.IRON_BLOCK);

        log("A terminal: {} kinds stored in {} cells: insert all {} ms, list {} ms, first terminal sync {} ms",
                inv.size(), n.storage().storageCount(), insert, list, firstSync);
        log("A terminal: 20 single crafts {} ms (worst {} ms) + 20 syncs {} ms; "
                        + "Shift + click made {} blocks in {} ms, sync after it {} ms",
                clicks, worst, syncs, blocks, batch, syncAfter);
        // The 64L literal keeps the product in long arithmetic.
        helper.assertTrue(stored == keys.size() * 64L, "everything stored: " + stored + " of " + keys.size() * 64L);
        helper.assertTrue(onCursor == 20, "20 blocks on the cursor: " + onCursor);
        helper.assertTrue(blocks > 0, "the batch made blocks: " + blocks);

        helper.runAfterDelay(120L, () -> {
            log("A terminal: MSPT with the terminal open on {} kinds: {} ms",
                    inv.size(), String.format(java.util.Locale.ROOT, "%.2f", mspt(helper)));
            helper.succeed();
        });
        // Registered after the delayed readout, this per-tick sync keeps the open terminal working
        // during the 120 ticks being measured.
        helper.onEachTick(() -> sync(menu));
    }

    // --- B: many exporter/importer pairs, four terminals ---

    @GameTest(template = "big_empty", batch = "nexus_stress_b", timeoutTicks = 1200)
    public static void stressBusyNetwork(final GameTestHelper helper) {
        if (!ON) {
            helper.succeed();
            return;
        }
        comb(helper, 20);
        final Network n = network(helper, new BlockPos(1, 1, 1));
        // 200 000 cobblestone is the total that the conservation check at the end compares
        // against.
        n.storage().insert(ItemKey.of(net.minecraft.world.item.Items.COBBLESTONE), 200_000, false);

        // Up to 64 pairs on the teeth: an exporter below each chest and an importer beside it, moving cobblestone in a loop.
        final List<ChestBlockEntity> chests = new ArrayList<>();
        int pairs = 0;
        // Pairs sit at x = 6, 14, 22, 30, 38 on each tooth, five per tooth. The cap of 64 fills 12
        // teeth and 4 pairs of the 13th.
        for (int z = 1; z < 47 && pairs < 64; z += 2) {
            for (int x = 6; x < 44 && pairs < 64; x += 8) {
                final BlockPos chestPos = new BlockPos(x, 3, z);
                helper.setBlock(chestPos, Blocks.CHEST);
                chests.add((ChestBlockEntity) Tests.be(helper, chestPos));

                // The exporter cable stands on the tooth at y=2 with its part facing UP into the
                // chest at y=3.
                helper.setBlock(new BlockPos(x, 2, z), NexusBlocks.CABLE.get());
                final CableBlockEntity ec = (CableBlockEntity) Tests.be(helper, new BlockPos(x, 2, z));
                ec.addPart(Direction.UP, PartType.EXPORTER);
                // Cobblestone goes into the first filter slot of the exporter.
                ec.part(Direction.UP).transfer.filter().container()
                        .setItem(0, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE));

                // Two cables at x+1 join the tooth to y=3. The importer on the WEST face of the
                // upper one faces the chest at (x,3,z).
                helper.setBlock(new BlockPos(x + 1, 2, z), NexusBlocks.CABLE.get());
                helper.setBlock(new BlockPos(x + 1, 3, z), NexusBlocks.CABLE.get());
                final CableBlockEntity ic = (CableBlockEntity) Tests.be(helper, new BlockPos(x + 1, 3, z));
                ic.addPart(Direction.WEST, PartType.IMPORTER);
                pairs++;
            }
        }

        // Four terminals open, each synced every tick.
        final List<TerminalMenu> menus = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            final var player = helper.makeMockServerPlayerInLevel();
            player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 3 + i * 2))));
            // The terminals are at z = 2, 4, 6, 8 on top of the spine, and each player stands one
            // block further along z.
            menus.add(NexusGameTests.terminal(helper, new BlockPos(1, 2, 2 + i * 2), player));
        }
        helper.onEachTick(() -> menus.forEach(StressGameTests::sync));

        // A copy of pairs is needed because the lambda can only capture effectively final locals.
        final int finalPairs = pairs;
        helper.runAfterDelay(200L, () -> {
            int moving = 0;
            for (final ChestBlockEntity c : chests) {
                for (int s = 0; s < c.getContainerSize(); s++) {
                    moving += c.getItem(s).getCount();
                }
            }
            final long net1 = network(helper, new BlockPos(1, 1, 1)).storage()
                    .computeInventory().get(ItemKey.of(net.minecraft.world.item.Items.COBBLESTONE));
            log("B busy: {} exporter/importer pairs, {} cobblestone in chests, {} in the network, 4 terminals open: MSPT {} ms",
                    finalPairs, moving, net1, String.format(java.util.Locale.ROOT, "%.2f", mspt(helper)));
            // Cobblestone in chests plus cobblestone in the network must equal exactly what was
            // inserted, so no transfer may lose or duplicate items.
            helper.assertTrue(moving + net1 == 200_000L, "no item lost or made: " + (moving + net1));
            helper.assertTrue(moving > 0, "items are moving");
            helper.succeed();
        });
    }

    // --- C: big autocrafting order ---

    private static net.minecraft.world.item.ItemStack card(
            final ItemKey in, final int count, final ItemKey out) {
        // The pattern has `count` inputs, one of `in` in each slot from 0 to count-1, and a single
        // output of one `out` in slot 0. With count 9 it turns nine nuggets into an ingot, or nine
        // ingots into a block.
        final List<EncodedPattern.Entry> inputs = new ArrayList<>();
        for (int slot = 0; slot < count; slot++) {
            inputs.add(new EncodedPattern.Entry(slot, in, 1));
        }
        final net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(NexusItems.ENCODED_PATTERN.get());
        stack.set(NexusComponents.ENCODED_PATTERN.get(), new EncodedPattern(
                false, inputs, List.of(new EncodedPattern.Entry(0, out, 1))));
        return stack;
    }

    @GameTest(template = "big_empty", batch = "nexus_stress_c", timeoutTicks = 6000)
    public static void stressBigAutocraftingOrder(final GameTestHelper helper) {
        if (!ON) {
            helper.succeed();
            return;
        }
        comb(helper, 10);
        Network n = network(helper, new BlockPos(1, 1, 1));

        final ItemKey nugget = ItemKey.of(net.minecraft.world.item.Items.IRON_NUGGET);
        final ItemKey ingot = ItemKey.of(net.minecraft.world.item.Items.IRON_INGOT);
        final ItemKey block = ItemKey.of(net.minecraft.world.item.Items.IRON_BLOCK);
        // 200 blocks need 200 × 81 = 16 200 nuggets: 1800 ingot crafts plus 200 block crafts, 2000
        // in all, which the log reports as order × 10.
        final int order = 200;
        n.storage().insert(nugget, order * 81L, false);

        // 16 Assemblers beside the spine at z=2,4,…,32, plus 4 elite processors on the first tooth.
        for (int i = 0; i < 16; i++) {
            // The Assemblers sit at x=0, against the spine at x=1, for z = 2, 4, …, 32.
            final BlockPos at = new BlockPos(0, 1, 2 + i * 2);
            helper.setBlock(at, NexusBlocks.ASSEMBLER.get());
            final AssemblerBlockEntity a = (AssemblerBlockEntity) Tests.be(helper, at);
            a.patterns().setStackInSlot(0, card(nugget, 9, ingot));
            a.patterns().setStackInSlot(1, card(ingot, 9, block));
        }
        for (int i = 0; i < 4; i++) {
            // The processors stand on the first tooth at x = 6, 14, 22, 30.
            helper.setBlock(new BlockPos(6 + i * 8, 2, 1), NexusBlocks.CRAFTING_PROCESSOR_ELITE.get());
        }
        // Fetch the network again so plan/submit see the newly placed blocks.
        n = network(helper, new BlockPos(1, 1, 1));

        long t = System.nanoTime();
        // plan is timed on its own and its result is discarded; submit then plans and starts the
        // order.
        n.crafting().plan(block, order);
        final long planMs = ms(t);
        t = System.nanoTime();
        final dev.nexus.core.crafting.CraftingService.SubmitResult result = n.crafting().submit(block, order, null);
        final long submitMs = ms(t);
        helper.assertTrue(result instanceof dev.nexus.core.crafting.CraftingService.SubmitResult.Started, "order starts: " + result);

        // Single-element arrays let the tick lambdas keep state across calls.
        final long[] started = {helper.getTick()};
        final double[] worst = {0.0};
        helper.onEachTick(() -> worst[0] = Math.max(worst[0], mspt(helper)));
        // The check is retried every tick until the network holds exactly 200 blocks or the
        // 6000-tick timeout runs out. The log line runs only on the attempt that passes.
        helper.succeedWhen(() -> {
            final long blocks = network(helper, new BlockPos(1, 1, 1)).storage().computeInventory().get(block);
            helper.assertTrue(blocks == order, "blocks made: " + blocks);
            log("C autocrafting: {} iron blocks from {} nuggets ({} crafts), 16 Assemblers: "
                            + "plan {} ms, submit {} ms, done in {} ticks, worst MSPT {} ms",
                    order, order * 81, order * 10, planMs, submitMs, helper.getTick() - started[0],
                    String.format(java.util.Locale.ROOT, "%.2f", worst[0]));
        });
    }

    // --- D: many connected inventories ---

    @GameTest(template = "big_empty", batch = "nexus_stress_d", timeoutTicks = 600)
    public static void stressManyConnectedChests(final GameTestHelper helper) {
        if (!ON) {
            helper.succeed();
            return;
        }
        // Full comb, then up to 200 chests on the teeth, each above its own Inventory Port.
        for (int z = 1; z < 47; z++) {
            helper.setBlock(new BlockPos(1, 1, z), NexusBlocks.CABLE.get());
        }
        for (int z = 1; z < 47; z += 2) {
            for (int x = 2; x < 47; x++) {
                helper.setBlock(new BlockPos(x, 1, z), NexusBlocks.CABLE.get());
            }
        }
        final List<ItemKey> keys = manyKinds(0);
        int chests = 0;
        int k = 0;
        for (int z = 1; z < 47 && chests < 200; z += 2) {
            // Ports go on every second x from 2 to 46, 23 per tooth. 200 chests fill 8 teeth (184)
            // and 16 spots on the ninth.
            for (int x = 2; x < 47 && chests < 200; x += 2) {
                final BlockPos port = new BlockPos(x, 2, z);
                final BlockPos chestPos = new BlockPos(x, 3, z);
                helper.setBlock(port, NexusBlocks.CABLE.get());
                final CableBlockEntity c = (CableBlockEntity) Tests.be(helper, port);
                c.addPart(Direction.UP, PartType.INVENTORY_CONNECTOR);

                helper.setBlock(chestPos, Blocks.CHEST);
                final ChestBlockEntity chest = (ChestBlockEntity) Tests.be(helper, chestPos);
                for (int s = 0; s < chest.getContainerSize(); s++) {
                    // One item per slot; k runs on across chests and wraps around the key list, so
                    // kinds repeat only after every key has been used.
                    chest.setItem(s, keys.get(k++ % keys.size()).toStack(1));
                }
                chests++;
            }
        }
        long t = System.nanoTime();
        // The first lookup after all placements is what the log reports as the build time.
        final Network n = network(helper, new BlockPos(1, 1, 1));
        final long build = ms(t);
        t = System.nanoTime();
        final dev.nexus.core.storage.KeyCounter inv = n.storage().computeInventory();
        final long list = ms(t);

        t = System.nanoTime();
        int taken = 0;
        for (int i = 0; i < 1000; i++) {
            // Stepping by 7 modulo the key count spreads the requests over the list. extract
            // returns what it actually took, and that sum is logged as found.
            taken += n.storage().extract(keys.get((i * 7) % keys.size()), 1, false);
        }
        final long extract = ms(t);
        t = System.nanoTime();
        for (int i = 0; i < 1000; i++) {
            // Each call inserts a single dirt, so the time covers 1000 separate inserts.
            n.storage().insert(ItemKey.of(net.minecraft.world.item.Items.DIRT), 1, false);
        }
        final long insert = ms(t);
        log("D chests: {} chests ({} slots, {} kinds) through Inventory Ports: "
                        + "build {} ms, list {} ms, 1000 extracts {} ms ({} found), 1000 inserts {} ms",
                chests, chests * 27, inv.size(), build, list, extract, taken, insert);

        final var player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 3))));
        final TerminalMenu menu = NexusGameTests.terminal(helper, new BlockPos(1, 2, 2), player);
        helper.onEachTick(() -> sync(menu));
        helper.runAfterDelay(120L, () -> {
            log("D chests: MSPT with a terminal open over {} chests: {} ms",
                    200, String.format(java.util.Locale.ROOT, "%.2f", mspt(helper)));
            helper.succeed();
        });
    }

}
