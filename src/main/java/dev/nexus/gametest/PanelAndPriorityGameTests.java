/*
 * Builds small networks in an empty test template and checks three things: the crafting planner
 * picks pattern cards by priority, the pattern codec keeps the card priority, and the terminal
 * panel part crafts, encodes, saves and closes. Most tests place a drive holding a basic cell,
 * then find the network through any member position. They seed its storage directly and assert on
 * the network storage, the player inventory or the menu slots before calling succeed. The panel
 * tests share one setup: a cable with a terminal panel on its top face, a mock survival player
 * standing beside it, and a menu opened on the part's terminal.
 */
package dev.nexus.gametest;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.CraftingPlan;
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
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Terminal panel, grid craft batches and pattern priority. */
public final class PanelAndPriorityGameTests {
    /**
     * Holds only static tests and is never instantiated.
     */
    private PanelAndPriorityGameTests() {}

    /**
     * Fails the test with the position in the message instead of returning null, so later calls
     * never have to check for a missing network.
     */
    private static Network network(GameTestHelper h, BlockPos anyMember) {
        // Test positions are relative to the test structure, so the manager is asked with the
        // absolute position.
        Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(anyMember));
        if (n == null) throw new IllegalStateException("no network at " + anyMember);
        return n;
    }

    /**
     * Gives the network somewhere to keep items: without the cell in slot 0, the storage inserts
     * the tests make would have no storage behind them.
     */
    private static void driveWithCell(GameTestHelper h, BlockPos pos) {
        h.setBlock(pos, NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, pos);
        drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
    }

    /**
     * Builds a card whose only output is one chest. Its inputs are one plank in each grid slot
     * except the centre, and the given priority is stored on the card unchanged.
     */
    private static ItemStack chestCard(Item planks, int priority) {
        List<EncodedPattern.Entry> in = new ArrayList<>();
        // Slots 0 to 8 minus slot 4 give eight entries of one plank each, so one chest uses 8
        // planks; the assertions below compare used counts with 8 for this reason.
        for (int slot = 0; slot < 9; slot++) {
            if (slot == 4) continue; // centre empty
            in.add(new EncodedPattern.Entry(slot, ItemKey.of(planks), 1));
        }
        ItemStack card = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        card.set(NexusComponents.ENCODED_PATTERN.get(), new EncodedPattern(
                false, in, List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.CHEST), 1)),
                false, priority));
        return card;
    }

    /**
     * A card with a higher priority is planned first: the birch card with
     * priority 5 is used before the oak one, and falls back to oak when
     * birch runs out.
     */
    @GameTest(template = "empty")
    public static void higherPriorityCardIsPlannedFirst(GameTestHelper h) {
        // The assembler and the crafting processor are placed next to the drive so all three join
        // the one network fetched below.
        driveWithCell(h, new BlockPos(1, 1, 0));
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.ASSEMBLER.get());
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(2, 1, 0));

        Network n = network(h, new BlockPos(1, 1, 0));
        // Each wood gets exactly 8 planks, enough for one chest, so a single card can cover the
        // whole request.
        n.storage().insert(ItemKey.of(Items.OAK_PLANKS), 8, false);
        n.storage().insert(ItemKey.of(Items.BIRCH_PLANKS), 8, false);
        ItemKey chest = ItemKey.of(Items.CHEST);

        // Equal priority: network order, oak wins.
        assembler.patterns().setStackInSlot(0, chestCard(Items.OAK_PLANKS, 0));
        // Both cards have priority 0 and oak sits in slot 0, so the planner falls back to network
        // order.
        assembler.patterns().setStackInSlot(1, chestCard(Items.BIRCH_PLANKS, 0));
        // Only a plan is made; the test relies on planning leaving storage as it was, since oak is
        // counted as used again in the last plan.
        CraftingPlan plan = n.crafting().plan(chest, 1);
        h.assertTrue(plan.success() && plan.used().get(ItemKey.of(Items.OAK_PLANKS)) == 8,
                "equal priority keeps the network order (oak)");

        // Birch gets priority 5: it is planned first.
        assembler.patterns().setStackInSlot(1, chestCard(Items.BIRCH_PLANKS, 5));
        plan = n.crafting().plan(chest, 1);
        h.assertTrue(plan.success()
                && plan.used().get(ItemKey.of(Items.BIRCH_PLANKS)) == 8
                && plan.used().get(ItemKey.of(Items.OAK_PLANKS)) == 0,
                "priority 5 birch card is used before the oak one");

        // Birch runs out: oak covers it.
        n.storage().extract(ItemKey.of(Items.BIRCH_PLANKS), 8, false);
        plan = n.crafting().plan(chest, 1);
        h.assertTrue(plan.success() && plan.used().get(ItemKey.of(Items.OAK_PLANKS)) == 8,
                "falls back to oak when birch is missing");
        h.succeed();
    }

    /** The priority is saved with the card, clamped, and old cards default to 0. */
    @GameTest(template = "empty")
    public static void cardPriorityIsSavedAndClamped(GameTestHelper h) {
        // Registry-aware NBT ops, so item keys inside the card encode through the registries.
        RegistryOps<Tag> ops = h.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);

        // A log-to-planks card with priority 7, used for the encode and decode round trip.
        EncodedPattern card = new EncodedPattern(false,
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_LOG), 1)),
                List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.OAK_PLANKS), 4)),
                true, 7);
        Tag tag = EncodedPattern.CODEC.encodeStart(ops, card).getOrThrow();
        h.assertTrue(EncodedPattern.CODEC.parse(ops, tag).getOrThrow().priority() == 7,
                "priority survives saving");

        // A copy of the encoded tag without the priority key stands in for a card saved before
        // that field existed; the cast relies on the codec writing a compound tag.
        CompoundTag old = (CompoundTag) tag.copy();
        old.remove("priority");
        h.assertTrue(EncodedPattern.CODEC.parse(ops, old).getOrThrow().priority() == 0,
                "old cards default to 0");

        // Clamping happens in the constructor, not only when decoding: 500 comes back as 99.
        h.assertTrue(new EncodedPattern(false, card.inputs(), card.outputs(), false, 500).priority() == 99,
                "clamped to the maximum");
        h.succeed();
    }

    /**
     * Shift + click on the panel output: the first click makes one stack and
     * the rest of that craft, and a second click makes what is left.
     */
    @GameTest(template = "empty")
    public static void shiftClickMakesOneStackNotEverything(GameTestHelper h) {
        // Same drive, cable and panel setup as the other panel tests, with 60 oak planks in the
        // network.
        driveWithCell(h, new BlockPos(1, 1, 0));
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        dev.nexus.blockentity.CableBlockEntity cable =
                Tests.be(h, new BlockPos(2, 1, 0));
        h.assertTrue(cable.addPart(net.minecraft.core.Direction.UP,
                dev.nexus.part.PartType.TERMINAL_PANEL), "panel placed on the cable");
        dev.nexus.blockentity.CableBlockEntity.Part part = cable.part(net.minecraft.core.Direction.UP);

        Network n = network(h, new BlockPos(1, 1, 0));
        n.storage().insert(ItemKey.of(Items.OAK_PLANKS), 60, false);

        // The player stands beside the cable so the menu's distance check passes.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 1, 1))));
        // Menu ids 1, 2 and 3 in these tests only tell menus apart; the terminal comes from the
        // panel part on the cable's up face.
        TerminalMenu menu = TerminalMenu.panel(1, player.getInventory(), cable,
                net.minecraft.core.Direction.UP, part.terminal);
        java.util.List<java.util.List<ItemStack>> wanted = new java.util.ArrayList<>();
        // Planks go in the top row, slots 0 to 2, which makes 6 oak slabs; the other six slots get
        // empty lists.
        for (int i = 0; i < 9; i++) wanted.add(i < 3 ? List.of(new ItemStack(Items.OAK_PLANKS)) : List.of());
        menu.fillGrid(player, wanted);
        // Slots 0 to 8 are the grid and slot 9 is the result slot.
        h.assertTrue(menu.slots.get(9).getItem().is(Items.OAK_SLAB),
                "the grid shows slabs");

        // A quick move on the result slot is the shift-click path.
        menu.clicked(9, 0, ContainerInput.QUICK_MOVE, player);
        int slabs = player.getInventory().countItem(Items.OAK_SLAB);
        long left = n.storage().computeInventory().get(ItemKey.of(Items.OAK_PLANKS));
        // Trace: 11 crafts give 66 slabs, one stack of 64 plus the rest of the craft that passed
        // it. They use 33 of the 60 planks, leaving 24 in the network and 3 in the grid.
        h.assertTrue(slabs == 66, "one stack and the rest (11 crafts of 6): " + slabs);
        h.assertTrue(left == 24 && menu.slots.get(0).getItem().getCount() == 1,
                "the other planks stay in the network: " + left);

        // A second click crafts what is left.
        menu.clicked(9, 0, ContainerInput.QUICK_MOVE, player);
        // The second click uses the 24 planks left in the network and the 3 in the grid: 27 planks
        // make 9 crafts, 54 slabs, for 120 in all.
        h.assertTrue(player.getInventory().countItem(Items.OAK_SLAB) == 120,
                "a second Shift + click makes what is left (9 crafts): "
                        + player.getInventory().countItem(Items.OAK_SLAB));
        h.succeed();
    }

    /**
     * The real click path the player uses in the terminal menu: a
     * quick-move click on the output slot crafts the whole batch.
     */
    @GameTest(template = "empty")
    public static void shiftClickCraftsABatchFromTheNetwork(GameTestHelper h) {
        driveWithCell(h, new BlockPos(1, 1, 0));
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        dev.nexus.blockentity.CableBlockEntity cable =
                Tests.be(h, new BlockPos(2, 1, 0));
        h.assertTrue(cable.addPart(net.minecraft.core.Direction.UP,
                dev.nexus.part.PartType.TERMINAL_PANEL), "panel placed on the cable");
        dev.nexus.blockentity.CableBlockEntity.Part part = cable.part(net.minecraft.core.Direction.UP);

        Network n = network(h, new BlockPos(1, 1, 0));
        // 576 ingots is exactly 64 iron blocks of 9 ingots each; the insert returns how much it
        // accepted, so all 576 must fit in the cell.
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 576, false) == 576,
                "576 ingots stored");

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 1, 1))));
        TerminalMenu menu = TerminalMenu.panel(1, player.getInventory(), cable,
                net.minecraft.core.Direction.UP, part.terminal);

        java.util.List<java.util.List<ItemStack>> wanted = new java.util.ArrayList<>();
        // An ingot in all nine slots makes one iron block.
        for (int i = 0; i < 9; i++) wanted.add(List.of(new ItemStack(Items.IRON_INGOT)));
        menu.fillGrid(player, wanted);
        h.assertTrue(menu.slots.get(9).getItem().is(Items.IRON_BLOCK),
                "the grid shows an iron block");

        // The time is only logged, never asserted.
        long start = System.nanoTime();
        menu.clicked(9, 0, ContainerInput.QUICK_MOVE, player);
        long ms = (System.nanoTime() - start) / 1_000_000;
        dev.nexus.NexusMod.LOG.info("shift-click batch of 64 iron blocks took {} ms", ms);

        int blocks = player.getInventory().countItem(Items.IRON_BLOCK);
        long left = n.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT));
        int inGrid = 0;
        // Sums the nine grid slots; after the batch nothing is left to refill them, so the total
        // must be 0.
        for (int i = 0; i < 9; i++) inGrid += menu.slots.get(i).getItem().getCount();
        h.assertTrue(blocks == 64, "64 iron blocks made, has " + blocks);
        h.assertTrue(left == 0 && inGrid == 0, "every ingot used: network " + left + ", grid " + inGrid);
        h.assertTrue(menu.slots.get(9).getItem().isEmpty(),
                "nothing left to craft");
        h.succeed();
    }

    /**
     * The terminal panel works as a terminal: it crafts from its grid, writes
     * pattern cards, returns loose items when closed, keeps the recipe being
     * written, survives a reload and closes its screen when removed.
     */
    @GameTest(template = "empty")
    public static void terminalPanelWorksAsATerminal(GameTestHelper h) {
        driveWithCell(h, new BlockPos(1, 1, 0));
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        dev.nexus.blockentity.CableBlockEntity cable =
                Tests.be(h, new BlockPos(2, 1, 0));
        h.assertTrue(cable.addPart(net.minecraft.core.Direction.UP,
                dev.nexus.part.PartType.TERMINAL_PANEL), "panel placed on the cable");
        dev.nexus.blockentity.CableBlockEntity.Part part = cable.part(net.minecraft.core.Direction.UP);
        // The part must carry both a terminal and a menu before the menu below can be opened on
        // it.
        h.assertTrue(part != null && part.terminal != null && part.menu() != null,
                "the panel part has a terminal and a screen");

        Network n = network(h, new BlockPos(1, 1, 0));
        n.storage().insert(ItemKey.of(Items.OAK_PLANKS), 8, false);

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 1, 1))));
        TerminalMenu menu = TerminalMenu.panel(1, player.getInventory(), cable,
                net.minecraft.core.Direction.UP, part.terminal);
        h.assertTrue(menu.stillValid(player), "valid next to the cable");

        // A shaped recipe on the panel: the table.
        java.util.List<java.util.List<ItemStack>> wanted = new java.util.ArrayList<>();
        // Planks in slots 0, 1, 3 and 4, the top-left square, make a crafting table.
        for (int i = 0; i < 9; i++) {
            wanted.add(i == 0 || i == 1 || i == 3 || i == 4
                    ? java.util.List.of(new ItemStack(Items.OAK_PLANKS)) : java.util.List.of());
        }
        menu.fillGrid(player, wanted);
        // Calls quickMoveStack directly instead of clicked; the assertions expect a single table
        // here and 4 planks still left afterwards.
        menu.quickMoveStack(player, 9);
        h.assertTrue(player.getInventory().countItem(Items.CRAFTING_TABLE) == 1,
                "crafted a table on the panel");

        // Record a pattern through the buttons and encode it.
        java.util.List<ItemStack> in = new java.util.ArrayList<>();
        for (int i = 0; i < 9; i++) in.add(i == 0 || i == 1 || i == 3 || i == 4
                ? new ItemStack(Items.OAK_PLANKS) : ItemStack.EMPTY);
        // Sets the ghost inputs for the recipe being written, with no outputs.
        menu.setGhosts(false, in, java.util.List.of());
        // Button ids 10 and 8 are pressed before encoding; the assertion below expects the written
        // card to carry priority 11.
        menu.clickMenuButton(player, 10);
        menu.clickMenuButton(player, 8);
        // Two blank cards go in slot 22; encoding uses one and writes the card into slot 23.
        menu.slots.get(22).set(new ItemStack(
                NexusItems.BLANK_PATTERN.get(), 2));
        menu.clickMenuButton(player, 2); // encode
        net.minecraft.world.item.ItemStack card = menu.slots.get(23).getItem();
        dev.nexus.core.crafting.EncodedPattern written = card
                .get(dev.nexus.registry.NexusComponents.ENCODED_PATTERN.get());
        h.assertTrue(written != null && written.priority() == 11,
                "card written with priority 11: " + (written == null ? null : written.priority()));

        // Closing the menu returns the loose items; the layout stays in the part.
        menu.removed(player);
        // Expects 4 planks back from the network: the 8 stored minus the 4 the table used.
        h.assertTrue(n.storage().extract(ItemKey.of(Items.OAK_PLANKS), 64, true) == 4,
                "the 4 planks left in the grid went back");
        // Closing the menu puts the remaining blank card and the written card into the player
        // inventory.
        h.assertTrue(player.getInventory().countItem(NexusItems.BLANK_PATTERN.get()) == 1
                && player.getInventory().countItem(NexusItems.ENCODED_PATTERN.get()) == 1,
                "blank and written card in the inventory");

        // A fresh menu on the same terminal still shows the plank ghost in slot 10, so the layout
        // is kept by the part, not by the menu.
        TerminalMenu again = TerminalMenu.panel(2, player.getInventory(), cable,
                net.minecraft.core.Direction.UP, part.terminal);
        h.assertTrue(again.slots.get(10).getItem().is(Items.OAK_PLANKS),
                "the recipe being written is kept in the part");

        // The part survives a reload.
        net.minecraft.nbt.CompoundTag saved = cable.saveWithoutMetadata(h.getLevel().registryAccess());
        cable.loadWithComponents(dev.nexus.core.NbtBridge.input(saved, h.getLevel().registryAccess()));
        // The part is fetched again instead of reusing the old reference, so the check covers the
        // loaded state.
        dev.nexus.blockentity.CableBlockEntity.Part reloaded = cable.part(net.minecraft.core.Direction.UP);
        h.assertTrue(reloaded != null && reloaded.terminal != null, "panel still there after reload");

        // Removing the part closes the screen open on it and gives it back.
        TerminalMenu open = TerminalMenu.panel(3, player.getInventory(), cable,
                net.minecraft.core.Direction.UP, reloaded.terminal);
        // Removing a part returns its item stack.
        net.minecraft.world.item.ItemStack returned = cable.removePart(net.minecraft.core.Direction.UP, h.getLevel());
        h.assertTrue(returned.is(NexusItems.TERMINAL_PANEL.get()), "removing gives the panel back");
        // The menu opened on the removed part stops being valid, which is what closes the player's
        // screen.
        h.assertTrue(!open.stillValid(player), "the screen closes when the part is removed");
        h.succeed();
    }
}
