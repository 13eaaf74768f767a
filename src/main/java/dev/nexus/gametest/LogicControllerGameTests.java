/*
 * Exercises the logic controller's rules and the address card in the empty template. setup()
 * places a drive with one basic cell at DRIVE and the controller right beside it at CONTROLLER, so
 * both share the network that network() finds through DRIVE. Chests come from chest(), cards
 * pointing at them from card(), and their contents are read back with count(). Rules are set with
 * setRule(index, condition, threshold, action, amount). Tests that must show a rule standing still
 * wait a fixed delay with runAfterDelay, assert the idle state, change the world, then wait with
 * succeedWhen for the rule to act.
 */
package dev.nexus.gametest;

import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tests for the logic controller's rules and the address card that picks
 * their chests.
 */
public final class LogicControllerGameTests {

	private LogicControllerGameTests() {
	}

	/**
	 * DRIVE and CONTROLLER are neighbours along x. The tests expect blocks touching either one,
	 * such as chests at (3,1,0) or (1,1,1), to be on their network without cable.
	 */
	private static final BlockPos DRIVE = new BlockPos(1, 1, 0);
	private static final BlockPos CONTROLLER = new BlockPos(2, 1, 0);

	/**
	 * Finds the network through DRIVE, so it only works after setup() has placed the drive; before
	 * that it throws.
	 */
	private static Network network(GameTestHelper h) {
		Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(DRIVE));
		if (n == null) throw new IllegalStateException("no network");
		return n;
	}

	/**
	 * Returns the controller's block entity. The drive's cell gives the network the storage that
	 * the tests' inserts go into.
	 */
	private static LogicControllerBlockEntity setup(GameTestHelper h) {
		h.setBlock(DRIVE, NexusBlocks.DRIVE.get());
		DriveBlockEntity drive = Tests.be(h, DRIVE);
		drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
		h.setBlock(CONTROLLER, NexusBlocks.LOGIC_CONTROLLER.get());
		return Tests.be(h, CONTROLLER);
	}

	/**
	 * Items fill slots from 0 upward in argument order, so at most the chest's 27 slots can be
	 * given.
	 */
	private static ChestBlockEntity chest(GameTestHelper h, BlockPos pos, ItemStack... items) {
		h.setBlock(pos, Blocks.CHEST);
		ChestBlockEntity chest = Tests.be(h, pos);
		for (int i = 0; i < items.length; i++) chest.setItem(i, items[i]);
		return chest;
	}

	/**
	 * Builds a card that already holds an address, without a player using it: the absolute
	 * position of rel in the test level's dimension and the UP face.
	 */
	private static ItemStack card(GameTestHelper h, BlockPos rel) {
		ItemStack card = new ItemStack(NexusItems.ADDRESS_CARD.get());
		card.set(NexusComponents.ADDRESS.get(), new dev.nexus.item.AddressCardItem.Address(
				GlobalPos.of(h.getLevel().dimension(), h.absolutePos(rel)), Direction.UP));
		return card;
	}

	/**
	 * Sums the counts of every slot holding the item, so split stacks add up and a chest without
	 * it gives 0.
	 */
	private static int count(ChestBlockEntity chest, Item item) {
		int sum = 0;
		for (int i = 0; i < chest.getContainerSize(); i++) {
			if (chest.getItem(i).is(item)) sum += chest.getItem(i).getCount();
		}
		return sum;
	}

	/**
	 * With 100 iron stored and a TARGET_BELOW 64 rule, the chest should end at exactly 64 and the
	 * network at 100 - 64 = 36. The rule's amount of 4096 is far above 64, so the threshold is
	 * what must stop the transfer.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public static void moveKeepsTheChestAtTheNumber(GameTestHelper h) {
		LogicControllerBlockEntity controller = setup(h);
		ChestBlockEntity chest = chest(h, new BlockPos(3, 1, 0));
		network(h).storage().insert(ItemKey.of(Items.IRON_INGOT), 100L, false);

		controller.filters().setItem(0, new ItemStack(Items.IRON_INGOT));
		// Filter slot 0 picks the item and card slot 1 names the destination chest. Slot 0 stays
		// empty, and the iron comes from network storage.
		controller.cards().setItem(1, card(h, new BlockPos(3, 1, 0)));
		controller.setRule(0, LogicControllerBlockEntity.Condition.TARGET_BELOW, 64L,
				LogicControllerBlockEntity.Action.MOVE, 4096);

		h.succeedWhen(() -> {
			// The chest is topped up to exactly 64, not overfilled, not more.
			h.assertTrue(count(chest, Items.IRON_INGOT) == 64,
					"chest topped up to exactly 64: " + count(chest, Items.IRON_INGOT));
			// The extract call with true serves here as a read of how much iron the network still
			// holds, which must be 36.
			h.assertTrue(network(h).storage().extract(ItemKey.of(Items.IRON_INGOT), 1000L, true) == 36L,
					"36 stay in the network");
			// Both DONE and WAITING are accepted, so the check passes whichever of the two the
			// rule shows when the counts first match.
			h.assertTrue(controller.status(0) == LogicControllerBlockEntity.Status.DONE
					|| controller.status(0) == LogicControllerBlockEntity.Status.WAITING,
					"rule ran: " + controller.status(0));
		});
	}

	/**
	 * The source chest at (3,1,0) holds 10 dirt. The destination at (1,1,1), beside the drive,
	 * starts with all 27 slots at 64 stone, 1728 in all. No filter is set; card slot 0 is the
	 * source and slot 1 the destination.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public static void moveBetweenChestsNeverLosesItems(GameTestHelper h) {
		LogicControllerBlockEntity controller = setup(h);
		ChestBlockEntity from = chest(h, new BlockPos(3, 1, 0), new ItemStack(Items.DIRT, 10));
		ItemStack[] full = new ItemStack[27];
		for (int i = 0; i < 27; i++) full[i] = new ItemStack(Items.STONE, 64);
		ChestBlockEntity to = chest(h, new BlockPos(1, 1, 1), full); // full destination

		controller.cards().setItem(0, card(h, new BlockPos(3, 1, 0)));
		controller.cards().setItem(1, card(h, new BlockPos(1, 1, 1)));
		controller.setRule(0, LogicControllerBlockEntity.Condition.ALWAYS, 0L,
				LogicControllerBlockEntity.Action.MOVE, 64);

		// After 45 ticks the rule must report NOTHING and have left all 10 dirt in the source, so
		// a full destination never swallows items.
		h.runAfterDelay(45L, () -> {
			// Full destination: nothing disappears, the rule does nothing.
			h.assertTrue(count(from, Items.DIRT) == 10
					&& controller.status(0) == LogicControllerBlockEntity.Status.NOTHING,
					"full destination: dirt stays (" + count(from, Items.DIRT)
							+ ", " + controller.status(0) + ")");
			// Free up a slot -> the dirt moves.
			to.setItem(5, ItemStack.EMPTY);
			// Emptying slot 5 leaves 26 × 64 = 1664 stone, the figure checked below, and one free
			// slot for the 10 dirt.
			h.succeedWhen(() -> {
				h.assertTrue(count(to, Items.DIRT) == 10 && count(from, Items.DIRT) == 0,
						"with room, all 10 dirt moved");
				// The stone stayed untouched.
				h.assertTrue(count(to, Items.STONE) == 1664, "the stone was not touched");
			});
		});
	}

	/**
	 * REDSTONE_ON with the SIGNAL action: the controller's output is expected to follow the
	 * redstone reaching it.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public static void signalRuleFollowsRedstone(GameTestHelper h) {
		LogicControllerBlockEntity controller = setup(h);
		controller.setRule(0, LogicControllerBlockEntity.Condition.REDSTONE_ON, 0L,
				LogicControllerBlockEntity.Action.SIGNAL, 1);

		// After 30 ticks with no input, the rule must be WAITING and signal() false.
		h.runAfterDelay(30L, () -> {
			h.assertTrue(!controller.signal()
							&& controller.status(0) == LogicControllerBlockEntity.Status.WAITING,
					"no input, no output");
			// The redstone block at (2,1,1) touches the controller at (2,1,0) on its positive z
			// side.
			h.setBlock(new BlockPos(2, 1, 1), Blocks.REDSTONE_BLOCK);
			// Besides signal(), the level's own getSignal at the controller's position, asked with
			// Direction.WEST, must give full strength, 15.
			h.succeedWhen(() -> {
				h.assertTrue(controller.signal(), "redstone in, signal out");
				// And the neighbour actually sees it.
				h.assertTrue(h.getLevel().getSignal(h.absolutePos(CONTROLLER), Direction.WEST) == 15,
						"full strength on the sides");
			});
		});
	}

	/**
	 * The assembler at (1,1,1) and the crafting processor at (1,2,0) both touch the drive, and the
	 * pattern turns 1 log into 4 planks with 4 logs stored. Under NETWORK_BELOW 8 with CRAFT 8,
	 * two crafts use 2 logs to make 8 planks. The check asks for at least 8, so extra planks do
	 * not fail it.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public static void craftRuleOrdersWhenTheNetworkRunsLow(GameTestHelper h) {
		LogicControllerBlockEntity controller = setup(h);
		h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.ASSEMBLER.get());
		h.setBlock(new BlockPos(1, 2, 0), NexusBlocks.CRAFTING_PROCESSOR.get());
		AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(1, 1, 1));
		ItemStack planksCard = new ItemStack(NexusItems.ENCODED_PATTERN.get());
		planksCard.set(NexusComponents.ENCODED_PATTERN.get(), new dev.nexus.core.crafting.EncodedPattern(
				false, java.util.List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0, ItemKey.of(Items.OAK_LOG), 1)),
				java.util.List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0, ItemKey.of(Items.OAK_PLANKS), 4))));
		assembler.patterns().setStackInSlot(0, planksCard);

		network(h).storage().insert(ItemKey.of(Items.OAK_LOG), 4L, false);
		controller.filters().setItem(0, new ItemStack(Items.OAK_PLANKS));
		controller.setRule(0, LogicControllerBlockEntity.Condition.NETWORK_BELOW, 8L,
				LogicControllerBlockEntity.Action.CRAFT, 8);

		h.succeedWhen(() -> {
			h.assertTrue(network(h).storage().extract(ItemKey.of(Items.OAK_PLANKS), 1000L, true) >= 8L,
					"the rule ordered planks until the network had 8");
		});
	}

	/**
	 * The chest at (5,1,0) is separated from the controller at (2,1,0) by the empty positions
	 * (3,1,0) and (4,1,0), so at first it is off the network.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public static void addressCardNeedsAChestOnTheNetwork(GameTestHelper h) {
		LogicControllerBlockEntity controller = setup(h);
		ChestBlockEntity chest = chest(h, new BlockPos(5, 1, 0)); // an island outside the network
		network(h).storage().insert(ItemKey.of(Items.IRON_INGOT), 10L, false);
		controller.filters().setItem(0, new ItemStack(Items.IRON_INGOT));
		controller.cards().setItem(1, card(h, new BlockPos(5, 1, 0)));
		controller.setRule(0, LogicControllerBlockEntity.Condition.ALWAYS, 0L,
				LogicControllerBlockEntity.Action.MOVE, 64);

		h.runAfterDelay(45L, () -> {
			// After 45 ticks the rule must report NO_TARGET and the chest must still hold no iron.
			h.assertTrue(controller.status(0) == LogicControllerBlockEntity.Status.NO_TARGET
							&& count(chest, Items.IRON_INGOT) == 0,
					"a chest outside the network is not reached: " + controller.status(0));
			// Cable in a run from the network -> the chest counts.
			h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
			h.setBlock(new BlockPos(4, 1, 0), NexusBlocks.CABLE.get());
			// The two cables join controller and chest in one line, and the ALWAYS rule then moves
			// all 10 stored iron. 10 is below the rule's amount of 64.
			h.succeedWhen(() -> h.assertTrue(count(chest, Items.IRON_INGOT) == 10,
					"cabled in: the 10 iron arrived"));
		});
	}

	/**
	 * Uses the card the way a player would: a sneaking survival mock player holds 3 blank cards
	 * and uses them on blocks. No network is built in this test.
	 */
	@GameTest(template = "empty")
	public static void addressCardRecordsOnlyInventories(GameTestHelper h) {
		chest(h, new BlockPos(1, 1, 1));
		h.setBlock(new BlockPos(3, 1, 1), Blocks.STONE);
		Player player = h.makeMockPlayer(GameType.SURVIVAL);
		player.setShiftKeyDown(true);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexusItems.ADDRESS_CARD.get(), 3));

		// Stone is not an inventory: nothing is stored.
		BlockHitResult stone = new BlockHitResult(Vec3.atCenterOf(h.absolutePos(new BlockPos(3, 1, 1))),
				Direction.UP, h.absolutePos(new BlockPos(3, 1, 1)), false);
		// Using the card on stone must leave all 3 cards in the inventory and the held stack
		// without an address.
		player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, stone));
		// countItem adds up every stack in the inventory, so 3 means no card was split off or used
		// up.
		h.assertTrue(player.getInventory().countItem(NexusItems.ADDRESS_CARD.get()) == 3
				&& !player.getMainHandItem().has(NexusComponents.ADDRESS.get()),
				"stone is not an inventory: nothing recorded");

		// The chest records exactly one card of the stack.
		BlockHitResult chestHit = new BlockHitResult(Vec3.atCenterOf(h.absolutePos(new BlockPos(1, 1, 1))),
				Direction.UP, h.absolutePos(new BlockPos(1, 1, 1)), false);
		// Using the card on the chest takes one card off the held stack, leaving 2 unaddressed
		// cards in hand.
		player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, chestHit));
		h.assertTrue(player.getMainHandItem().getCount() == 2
				&& !player.getMainHandItem().has(NexusComponents.ADDRESS.get()),
				"only one card of the stack was recorded");
		// The addressed card is no longer in hand. The loop searches the inventory's non-equipment
		// slots for any stack whose address matches the chest's absolute position.
		boolean recorded = false;
		for (ItemStack s : player.getInventory().getNonEquipmentItems()) {
			dev.nexus.item.AddressCardItem.Address a = s.get(NexusComponents.ADDRESS.get());
			if (a != null && a.pos().pos().equals(h.absolutePos(new BlockPos(1, 1, 1)))) recorded = true;
		}
		h.assertTrue(recorded, "the recorded card points at the chest");
		h.succeed();
	}
}
