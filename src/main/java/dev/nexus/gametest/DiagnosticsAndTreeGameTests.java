/*
 * Builds small networks in the empty template, then checks what NetworkDiagnostics.collect reports
 * and which rows CraftingPlan.tree() lays out for a two-step recipe. Each test places blocks
 * through the GameTestHelper and fills block entities reached with Tests.be. It finds the network
 * with network() and matches diagnostic lines with has(), which needs both the translation key and
 * the severity to agree. The tests expect severity 0 for problems, 1 for the nearly full cell, 2
 * for all_good and 3 for the device and stored overview lines, and they expect problem lines to
 * come first.
 */
package dev.nexus.gametest;

import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkDiagnostics;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Tests for the network diagnostics list and the crafting plan tree.
 */
public final class DiagnosticsAndTreeGameTests {

	private DiagnosticsAndTreeGameTests() {
	}

	/**
	 * Turns the relative position into an absolute one before the lookup. With no network there,
	 * the test stops with an exception naming the relative position instead of failing later on a
	 * null.
	 */
	private static Network network(GameTestHelper h, BlockPos at) {
		Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(at));
		if (n == null) throw new IllegalStateException("no network at " + at);
		return n;
	}

	/**
	 * Gives the translation key when the line's text is translatable and an empty string
	 * otherwise, so literal text lines never match in has().
	 */
	private static String key(NetworkDiagnostics.Line line) {
		return line.text().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
				? t.getKey() : "";
	}

	/**
	 * True when any line carries the key under the nexus_systems.diag. prefix with exactly this
	 * severity. A no_storage line of severity 1 would not satisfy has(lines, "no_storage", 0).
	 */
	private static boolean has(List<NetworkDiagnostics.Line> lines, String key, int severity) {
		for (NetworkDiagnostics.Line l : lines) {
			if (key(l).equals("nexus_systems.diag." + key) && l.severity() == severity) return true;
		}
		return false;
	}

	@GameTest(template = "empty", timeoutTicks = 200)
	public static void diagnosticsFindTheProblems(GameTestHelper h) {
		h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.CABLE.get());
		h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.LOGIC_CONTROLLER.get());
		// Collected right after placement, with no ticks waited, from the cable's network, which
		// also holds the controller; no drive exists yet.
		List<NetworkDiagnostics.Line> empty = NetworkDiagnostics.collect(
				network(h, new BlockPos(1, 1, 0)), h.getLevel().getGameTime());
		h.assertTrue(has(empty, "no_storage", 0), "a network without storage is reported");
		// all_good is looked up with severity 2, the level diagnosticsSayAllGood expects it at.
		h.assertTrue(!has(empty, "all_good", 2), "not 'all good' when something is wrong");

		h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.DRIVE.get());
		DriveBlockEntity drive = Tests.be(h, new BlockPos(0, 1, 0));
		ItemStack cell = new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get());
		// A basic cell in the drive's slot 0 should clear the no_storage line, which the lambda
		// below checks is gone.
		drive.cells().setStackInSlot(0, cell);

		// A rule whose chest is far outside the network.
		h.setBlock(new BlockPos(6, 1, 3), Blocks.CHEST);
		LogicControllerBlockEntity logic = Tests.be(h, new BlockPos(2, 1, 0));
		ItemStack card = new ItemStack(NexusItems.ADDRESS_CARD.get());
		card.set(NexusComponents.ADDRESS.get(), new dev.nexus.item.AddressCardItem.Address(
				GlobalPos.of(h.getLevel().dimension(), h.absolutePos(new BlockPos(6, 1, 3))), Direction.UP));
		logic.filters().setItem(0, new ItemStack(Items.IRON_INGOT));
		// The card goes in slot 1 with slot 0 left empty, the same slot
		// moveKeepsTheChestAtTheNumber uses for its destination chest. Here that chest sits at
		// (6,1,3), which no cable joins to the network.
		logic.cards().setItem(1, card);
		logic.setRule(0, LogicControllerBlockEntity.Condition.ALWAYS, 0L,
				LogicControllerBlockEntity.Action.MOVE, 64);

		// succeedWhen reruns this block every tick until it passes without an assertion error or
		// the 200 tick timeout runs out.
		h.succeedWhen(() -> {
			// Mark the cell as 95% full.
			ItemStack inDrive = drive.cells().getStackInSlot(0);
			// The summary is written again before each attempt. Its first value is 95% of the
			// basic tier's capacity in integer arithmetic, for example 950 for a capacity of 1000.
			inDrive.set(NexusComponents.CELL_SUMMARY.get(),
					new NexusComponents.CellSummary(CellTier.BASIC.capacity() * 95L / 100L, 3));
			List<NetworkDiagnostics.Line> lines = NetworkDiagnostics.collect(
					network(h, new BlockPos(1, 1, 0)), h.getLevel().getGameTime());
			h.assertTrue(!has(lines, "no_storage", 0), "storage now");
			h.assertTrue(has(lines, "cell_nearly_full", 1), "the 95% cell is reported");
			h.assertTrue(has(lines, "logic_no_target", 0), "the rule that cannot reach its chest is reported");
			// Critical problems are at the top.
			h.assertTrue(lines.get(0).severity() == 0, "problems come first");
		});
	}

	/**
	 * No waiting: a drive with one basic cell is collected at once. The first line must be the
	 * severity 2 all_good line, with the severity 3 devices and stored lines somewhere after it.
	 */
	@GameTest(template = "empty")
	public static void diagnosticsSayAllGood(GameTestHelper h) {
		h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
		DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 0));
		drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
		List<NetworkDiagnostics.Line> lines = NetworkDiagnostics.collect(
				network(h, new BlockPos(1, 1, 0)), h.getLevel().getGameTime());
		h.assertTrue(lines.get(0).severity() == 2
				&& key(lines.get(0)).endsWith("all_good"), "a healthy network says so first");
		h.assertTrue(has(lines, "devices", 3) && has(lines, "stored", 3), "and shows the overview");
		h.succeed();
	}

	/**
	 * The planks pattern turns 1 log into 4 planks, and the sticks pattern takes two 1-plank
	 * entries for 4 sticks. For 8 sticks that means 2 stick crafts, 4 planks, 1 plank craft and 1
	 * log, which the single stored log covers. The assertions read source 0 as crafted, 1 as taken
	 * from storage and 2 as missing.
	 */
	@GameTest(template = "empty")
	public static void planTreeShowsWhatEachItemIsMadeOf(GameTestHelper h) {
		h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
		DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 0));
		drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
		h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.ASSEMBLER.get());
		AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(2, 1, 0));

		dev.nexus.core.storage.ItemKey log = dev.nexus.core.storage.ItemKey.of(Items.OAK_LOG);
		dev.nexus.core.storage.ItemKey planks = dev.nexus.core.storage.ItemKey.of(Items.OAK_PLANKS);
		dev.nexus.core.storage.ItemKey stick = dev.nexus.core.storage.ItemKey.of(Items.STICK);
		ItemStack planksCard = new ItemStack(NexusItems.ENCODED_PATTERN.get());
		planksCard.set(NexusComponents.ENCODED_PATTERN.get(), new dev.nexus.core.crafting.EncodedPattern(
				false, List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0, log, 1)),
				List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0, planks, 4))));
		ItemStack sticksCard = new ItemStack(NexusItems.ENCODED_PATTERN.get());
		sticksCard.set(NexusComponents.ENCODED_PATTERN.get(), new dev.nexus.core.crafting.EncodedPattern(
				false, List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0, planks, 1),
				new dev.nexus.core.crafting.EncodedPattern.Entry(3, planks, 1)),
				List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0, stick, 4))));
		assembler.patterns().setStackInSlot(0, planksCard);
		assembler.patterns().setStackInSlot(1, sticksCard);

		Network n = network(h, new BlockPos(1, 1, 0));
		n.storage().insert(log, 1L, false); // a single log in the network
		List<dev.nexus.core.crafting.CraftingPlan.TreeRow> tree =
				n.crafting().plan(stick, 8L).tree();
		// The rows are expected in the order stick at depth 0, planks at depth 1, log at depth 2.
		h.assertTrue(tree.size() == 3, "sticks, planks, log: " + tree);
		h.assertTrue(tree.get(0).equals(new dev.nexus.core.crafting.CraftingPlan.TreeRow(
				0, stick, 8L, 0)), "root: 8 sticks, crafted: " + tree.get(0));
		h.assertTrue(tree.get(1).depth() == 1 && tree.get(1).key().equals(planks)
				&& tree.get(1).amount() == 4L && tree.get(1).source() == 0,
				"under it, planks crafted: " + tree.get(1));
		h.assertTrue(tree.get(2).depth() == 2 && tree.get(2).key().equals(log)
				&& tree.get(2).source() == 1, "under the planks, the log from storage: " + tree.get(2));

		// More sticks than the stored log can give: the log becomes
		// missing, the tree shows it.
		List<dev.nexus.core.crafting.CraftingPlan.TreeRow> missing =
				n.crafting().plan(stick, 64L).tree();
		// 64 sticks need 16 stick crafts, 32 planks and so 8 logs against the 1 stored, so some
		// log row must have source 2. The loop scans every row instead of fixing a position.
		boolean logMissing = false;
		for (dev.nexus.core.crafting.CraftingPlan.TreeRow row : missing) {
			if (row.key().equals(log) && row.source() == 2) logMissing = true;
		}
		h.assertTrue(logMissing, "64 sticks: the logs show as missing in the tree");
		h.succeed();
	}
}
