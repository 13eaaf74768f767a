package dev.nexus.gametest;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.core.bus.UpgradeSlots;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.machine.MachineBlock;
import dev.nexus.menu.EnergyCellMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class NexusGameTests {

    // --- wrench -------------------------------------------------------------

    private static InteractionResult wrenchClick(
            GameTestHelper h, Player player, BlockPos rel, Direction face, double out) {
        BlockPos abs = h.absolutePos(rel);
        // The hit point is the block centre moved `out` toward `face`: 0.5 lands on the face
        // itself, while 0.45 stays just inside the block, where a cable arm sits.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs).relative(face, out), face, abs, false);
        ItemStack wrench = player.getMainHandItem();
        // Vanilla order: onItemUseFirst runs BEFORE useItemOn (and so before the
        // block's use()) - the wrench acting here is exactly "no screen opens".
        InteractionResult result = wrench.onItemUseFirst(
                new net.minecraft.world.item.context.UseOnContext(
                        player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
        // PASS would mean the wrench did nothing and the click would fall through to the block.
        h.assertTrue(result != InteractionResult.PASS,
                "the wrench acts before the block (no screen opens) at " + rel);
        return result;
    }

    @GameTest(template = "empty")
    public static void wrenchTurnsBlocksInsteadOfOpeningThem(GameTestHelper h) {
        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(NexusItems.WRENCH.get()));
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.GENERATOR.get().defaultBlockState());

        // clicking a side face turns the machine to face it
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.EAST, 0.5);
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).getValue(MachineBlock.FACING) == Direction.EAST,
                "the generator turned to the clicked face");

        // clicking its own front turns it on to the next side
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.EAST, 0.5);
        // A click on the current front turns the block clockwise: EAST becomes SOUTH.
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).getValue(MachineBlock.FACING) == Direction.SOUTH,
                "clicking the front turns it on");

        // machines only turn horizontally - clicking the top turns it on as well
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.UP, 0.5);
        // UP is not a valid facing, so a top click also turns clockwise: SOUTH becomes WEST.
        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).getValue(MachineBlock.FACING) == Direction.WEST,
                "machines only turn horizontally");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void wrenchPicksUpBlocksWithContents(GameTestHelper h) {
        // The drive needs a cell in slot 0 before the network can store items.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 1));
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
        // Sneaking switches the wrench from turning the block to picking it up.
        player.setShiftKeyDown(true);
        wrenchClick(h, player, new BlockPos(1, 1, 1), Direction.UP, 0.5);

        h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).isAir(), "the drive was picked up");
        h.assertTrue(player.getInventory().countItem(NexusItems.DRIVE.get()) == 1,
                "the drive is in the inventory");
        h.assertTrue(player.getInventory().countItem(NexusItems.CELLS.get(CellTier.BASIC).get()) == 1,
                "and its cell too");

        // and the contents survived the round trip into the item's component
        h.setBlock(new BlockPos(1, 1, 3), NexusBlocks.DRIVE.get());
        DriveBlockEntity other = Tests.be(h, new BlockPos(1, 1, 3));
        int slot = -1;
        for (int i = 0; i < player.getInventory().getContainerSize() && slot < 0; i++) {
            if (player.getInventory().getItem(i).is(NexusItems.CELLS.get(CellTier.BASIC).get())) {
                slot = i;
            }
        }
        // The stack is copied so the cell stays in the inventory while the second drive reads it;
        // slot -1 puts nothing in the drive, and the message then shows the slot.
        other.cells().setStackInSlot(0,
                slot >= 0 ? player.getInventory().getItem(slot).copy() : ItemStack.EMPTY);
        // A simulated extract of 64 is more than the 30 stored, so it reports everything the cell
        // holds without removing any.
        long iron = network(h, new BlockPos(1, 1, 3)).storage()
                .extract(dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.IRON_INGOT), 64, true);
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
        h.assertTrue(part.world.upgrades().isItemValid(0,
                        new ItemStack(NexusItems.SILK_TOUCH_CARD.get())),
                "the breaker takes the Silk Touch Card");
        part.world.upgrades().setStackInSlot(0,
                new ItemStack(NexusItems.SILK_TOUCH_CARD.get()));
        h.setBlock(new BlockPos(0, 1, 0), Blocks.STONE);
        // Stone is checked after 40 ticks; iron ore, placed at that point, is checked at 80 ticks,
        // both within the 200-tick timeout.
        h.runAfterDelay(40, () -> {
            dev.nexus.core.storage.KeyCounter inv =
                    network(h, new BlockPos(1, 1, 0)).storage().computeInventory();
            h.assertTrue(inv.get(dev.nexus.core.storage.ItemKey.of(Items.STONE)) == 1
                    && inv.get(dev.nexus.core.storage.ItemKey.of(Items.COBBLESTONE)) == 0,
                    "with the card stone stays stone");
            h.setBlock(new BlockPos(0, 1, 0), Blocks.IRON_ORE);
        });
        h.runAfterDelay(80, () -> {
            dev.nexus.core.storage.KeyCounter inv =
                    network(h, new BlockPos(1, 1, 0)).storage().computeInventory();
            h.assertTrue(inv.get(dev.nexus.core.storage.ItemKey.of(Items.IRON_ORE)) == 1,
                    "and iron ore stays ore");
            // A slot set built with these flags stands in for a part other than the breaker.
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
        // x + 0.85 lies east of the block centre, so the point falls on the east arm; y + 0.6875
        // is 11/16 of a block, the height treated as the top of that arm.
        BlockHitResult hit = new BlockHitResult(
                new Vec3(abs.getX() + 0.85, abs.getY() + 0.6875, abs.getZ() + 0.5),
                Direction.UP, abs, false);
        InteractionResult result = player.getMainHandItem().onItemUseFirst(
                new net.minecraft.world.item.context.UseOnContext(
                        player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
        h.assertTrue(result != InteractionResult.PASS, "the wrench acts on the cable");

        var arms = net.minecraft.world.level.block.PipeBlock.PROPERTY_BY_DIRECTION;
        // Turning off one side also clears the matching arm on the neighbouring cable, so the link
        // is gone from both ends.
        h.assertTrue(!(Boolean) h.getBlockState(new BlockPos(2, 1, 0))
                        .getValue(arms.get(Direction.EAST))
                && !(Boolean) h.getBlockState(new BlockPos(3, 1, 0))
                        .getValue(arms.get(Direction.WEST)),
                "both arms are gone");
        // With the link gone, each drive now has its own network object.
        h.assertTrue(network(h, new BlockPos(1, 1, 0)) != network(h, new BlockPos(4, 1, 0)),
                "the network is split there");
        h.assertTrue((Boolean) h.getBlockState(new BlockPos(2, 1, 0))
                .getValue(arms.get(Direction.WEST)), "the other side still connects");

        // click again: reconnects
        BlockHitResult again = new BlockHitResult(
                Vec3.atCenterOf(abs).add(0.1875, 0, 0), Direction.EAST, abs, false);
        player.getMainHandItem().onItemUseFirst(new net.minecraft.world.item.context.UseOnContext(
                player, net.minecraft.world.InteractionHand.MAIN_HAND, again));
        // Clicking the same side again reconnects the cables, and both drives share one network
        // once more.
        h.assertTrue(network(h, new BlockPos(1, 1, 0)) == network(h, new BlockPos(4, 1, 0)),
                "connected again");
        h.assertTrue((Boolean) h.getBlockState(new BlockPos(3, 1, 0))
                .getValue(arms.get(Direction.WEST)), "with its arms back");
        h.succeed();
    }

    // --- Energy Cells: GUI, slots, breaking --------------------------------

    private static EnergyCellBlockEntity chargedCell(GameTestHelper h, BlockPos pos, long fe) {
        h.setBlock(pos, NexusBlocks.ENERGY_CELL.get());
        EnergyCellBlockEntity cell = Tests.be(h, pos);
        cell.insert(fe, false);
        return cell;
    }

    @GameTest(template = "empty")
    public static void terminalEnergyTabChargesItems(GameTestHelper h) {
        EnergyCellBlockEntity cell = chargedCell(h, new BlockPos(1, 1, 1), 500000L);
        net.minecraft.world.entity.player.Player player =
                h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        TerminalMenu menu = terminal(h, new BlockPos(2, 1, 1), player);

        var battery = new ItemStack(NexusItems.ENERGY_CELL.get());
        h.assertTrue(TerminalMenu.chargeable(battery), "an Energy Cell item takes FE");

        ((net.minecraft.world.inventory.Slot) menu.slots.get(menu.chargeSlot()))
                .set(battery);
        long before = cell.stored();
        for (int i = 0; i < 3; i++) {
            menu.broadcastChanges(); // server side: pull FE into the slot
        }
        long charged = ((net.minecraft.world.inventory.Slot) menu.slots.get(menu.chargeSlot()))
                .getItem().getOrDefault(NexusComponents.ENERGY.get(), 0L);
        // Each broadcastChanges moves 8000 FE, so three calls give 24000 FE, well under the 500000
        // in the cell.
        h.assertTrue(charged == 3 * 8000L, "3 ticks at the item's 8000 FE/t: " + charged);
        // Equal amounts mean no FE was lost or created between the network and the item.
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
        EnergyCellBlockEntity cell = chargedCell(h, new BlockPos(1, 1, 1), 100000L);
        ItemStack full = new ItemStack(NexusItems.ENERGY_CELL.get());
        full.set(NexusComponents.ENERGY.get(), 50000L);
        cell.items().setStackInSlot(0, new ItemStack(NexusItems.ENERGY_CELL.get()));
        cell.items().setStackInSlot(1, full);

        cell.serverTick();
        cell.serverTick();
        long charged = cell.items().getStackInSlot(0).getOrDefault(NexusComponents.ENERGY.get(), 0L);
        long left = cell.items().getStackInSlot(1).getOrDefault(NexusComponents.ENERGY.get(), 0L);
        // Two ticks at 8000 FE each put 16000 FE into the empty item.
        h.assertTrue(charged == 2 * 8000L, "slot 1 charged 2 x 8000: " + charged);
        // The full item had 50000 FE, so two ticks leave 50000 - 16000 = 34000 FE.
        h.assertTrue(left == 50000L - 2 * 8000L, "slot 2 drained 2 x 8000: " + left);
        // In and out are both 8000 FE per tick, so the cell's own store stays at 100000 FE.
        h.assertTrue(cell.stored() == 100000L, "the cell gave and took the same: " + cell.stored());

        // the long values reach the screen data
        var menu = new EnergyCellMenu(1, h.makeMockPlayer(
                net.minecraft.world.level.GameType.SURVIVAL).getInventory(), cell);
        menu.broadcastChanges();
        // value(0) matches the cell's stored 100000 FE.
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
        // The player stands two blocks from the linked drive.
        player.snapTo(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(1, 1, 2))));

        h.assertTrue(dev.nexus.item.WirelessSlot.find(player) == -1, "no terminal: nothing to open");

        // a terminal in the backpack (inventory slot 20) is found as well
        GlobalPos link = GlobalPos.of(h.getLevel().dimension(), h.absolutePos(new BlockPos(1, 1, 0)));
        ItemStack wireless = new ItemStack(NexusItems.WIRELESS_TERMINAL.get());
        wireless.set(NexusComponents.LINK.get(), link);
        player.getInventory().setItem(20, wireless);

        int where = dev.nexus.item.WirelessSlot.find(player);
        // find reports inventory slots offset by 100, so inventory slot 20 comes back as 120; -1
        // means no terminal was found.
        h.assertTrue(where == 100 + 20, "found in the backpack: " + where);
        TerminalMenu menu = TerminalMenu.wireless(1, player.getInventory(), where, link);
        h.assertTrue(menu.stillValid(player), "the menu works from the inventory");

        // LOCKED: the open terminal can neither be picked up nor moved
        int menuSlot = menu.playerStart() + 20 - 9; // the menu's player slots start at inventory slot 9
        menu.clicked(menuSlot, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, player);
        // An empty cursor together with the terminal still in slot 20 shows that the click moved
        // nothing.
        h.assertTrue(menu.getCarried().isEmpty()
                && player.getInventory().getItem(20).is(NexusItems.WIRELESS_TERMINAL.get()),
                "the open terminal is locked in its slot");

        // once the terminal is gone the screen closes
        player.getInventory().setItem(20, ItemStack.EMPTY);
        // stillValid checks for the terminal again on each call, so emptying the slot is enough to
        // close the screen.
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
        var below = part(h, new BlockPos(2, 2, 0), PartType.ORDER_PANEL,
                Direction.NORTH).orders;
        var top = part(h, new BlockPos(2, 3, 0), PartType.ORDER_PANEL,
                Direction.NORTH).orders;
        Network n = network(h, new BlockPos(2, 1, 0));
        var res = n.crafting().submit(dev.nexus.core.storage.ItemKey.of(Items.STICK),
                8, null);
        h.assertTrue(res instanceof CraftingService.SubmitResult.Started,
                "job starts: " + res);
        h.setBlock(new BlockPos(3, 1, 0), Blocks.AIR);
        h.runAfterDelay(25, () -> {
            // After 25 ticks the order for 8 sticks should be the only row on the top panel.
            h.assertTrue(top.rows().size() == 1
                            && top.rows().get(0).icon().is(Items.STICK)
                            && top.rows().get(0).amount() == 8,
                    "the top panel shows the order: " + top.rows());
            // more() counts rows that did not fit, so zero means the list ends on this panel.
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

        // 7 is 1 | 2 | 4, every permission bit at once; with no owner each one is allowed.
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

        // The access data comes from the server, not from the test area, so its settings outlive
        // this test.
        NetworkAccess data = NetworkAccess.get(h.getLevel().getServer());
        h.assertTrue(NetworkAccess.allows(n, player, 7),
                "a new owner starts open");
        // Everyone-else level 1 keeps bit 1 and refuses bits 2 and 4.
        data.setEveryone(owner, 1);
        h.assertTrue(NetworkAccess.allows(n, player, 1)
                        && !NetworkAccess.allows(n, player, 2)
                        && !NetworkAccess.allows(n, player, 4),
                "everyone else: view only");
        // Level 3 is 1 | 2: this player gains bit 2 but still lacks bit 4.
        data.set(owner, player.getUUID(), "tester", 3);
        h.assertTrue(NetworkAccess.allows(n, player, 2)
                        && !NetworkAccess.allows(n, player, 4),
                "this player may also take");

        // a machine (fake player) is never blocked
        net.minecraft.world.entity.player.Player fake =
                net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(h.getLevel());
        // Bit 4 was refused to the mock player, yet the fake player passes with it.
        h.assertTrue(NetworkAccess.allows(n, fake, 4),
                "machines (fake players) are never blocked");

        // the settings are saved to NBT
        var saved = data.save(new net.minecraft.nbt.CompoundTag(), h.getLevel().registryAccess());
        // The check passes if part of the player's UUID appears anywhere in the saved tag, or if
        // the owners list is not empty.
        h.assertTrue(saved.toString().contains(player.getUUID().toString().substring(0, 8))
                        || saved.getListOrEmpty("owners").size() > 0, "saved");

        // tidy up
        data.remove(owner, player.getUUID());
        data.setEveryone(owner, 7);
        h.succeed();
    }
}
