package dev.nexus.gametest;

import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Game tests for substitute planks, world parts, colored cables, cell filters and the wireless
 * terminal. Each test builds its own setup on the "empty" template, and every BlockPos is relative
 * to the test structure.
 */
public final class NexusGameTests {

    // ---------------------------------------------------------------- substitutes

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void substitutesCraftWithOtherPlanks(GameTestHelper h) {
        // The 5 spruce, 2 birch and 1 oak planks add up to 8, which is exactly one chest recipe.
        // So the mixed stock is enough only when substitution is on.
        ChestBlockEntity chest = substituteSetup(h, true,
                new ItemStack(Items.SPRUCE_PLANKS, 5), new ItemStack(Items.BIRCH_PLANKS, 2),
                new ItemStack(Items.OAK_PLANKS, 1));
        ItemKey chestKey = ItemKey.of(Items.CHEST);

        // card exato: só 1 tábua de carvalho, não planeia
        AssemblerBlockEntity assembler = Tests.be(h, new BlockPos(3, 1, 0));
        assembler.patterns().setStackInSlot(0, chestCard(false));
        // An exact card needs all 8 planks to be oak. With only 1 oak in stock, planning must fail
        // before anything is submitted.
        h.assertTrue(!network(h, new BlockPos(2, 1, 0)).crafting().plan(chestKey, 1).success(),
                "exact card: only 1 oak plank, does not plan");

        // com auto-substituição, as 8 tábuas misturadas fazem 1 baú
        assembler.patterns().setStackInSlot(0, chestCard(true));
        Network n = network(h, new BlockPos(2, 1, 0));
        CraftingPlan plan = n.crafting().plan(chestKey, 1);
        h.assertTrue(plan.success(), "with substitutes, mixed planks plan: missing " + plan.missing().keys());
        h.assertTrue(n.crafting().submit(chestKey, 1, null) instanceof CraftingService.SubmitResult.Started,
                "job starts");
        // The check is retried every tick until it passes or the 200-tick timeout runs out. This
        // lets the crafting job finish at its own pace.
        h.succeedWhen(() -> {
            h.assertTrue(count(chest, Items.CHEST) == 1, "a chest arrives");
            // Zero planks left of any kind shows that all three species were consumed, not just
            // the single oak one.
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
        // The stock is 7 + 6 + 3 = 16 planks. Three chests need 3 × 8 = 24, so 3 must fail, while
        // 2 chests use all 16 with none to spare.
        h.assertTrue(!n.crafting().plan(chestKey, 3).success(),
                "3 chests need 24 planks: only 16, not planned");
        h.assertTrue(n.crafting().submit(chestKey, 2, null) instanceof CraftingService.SubmitResult.Started,
                "2 chests from 16 mixed planks");
        h.succeedWhen(() -> {
            h.assertTrue(count(chest, Items.CHEST) == 2, "2 chests arrive");
            h.assertTrue(count(chest, Items.SPRUCE_PLANKS) + count(chest, Items.BIRCH_PLANKS)
                    + count(chest, Items.JUNGLE_PLANKS) == 0, "every plank used");
            // The 5 stone sit in the same storage, so this check shows substitution only ever
            // draws on planks.
            h.assertTrue(count(chest, Items.STONE) == 5, "stone is not a plank: untouched");
        });
    }

    @GameTest(template = "empty")
    public static void substitutesSurviveSaveAndKeepOldCards(GameTestHelper h) {
        RegistryAccess registries = h.getLevel().registryAccess();
        ItemStack card = chestCard(true);
        // The card is saved to NBT and parsed back through the registries, so the flag has to
        // survive a real save and load.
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
        // An exact card round-tripped through the codec must come back with substitution off.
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
        // The filter starts on dirt, so the stone placed next is off-filter. It must still be
        // there at tick 30, when the filter switches to stone.
        part.world.filter().container().setItem(0, new ItemStack(Items.DIRT));
        h.setBlock(new BlockPos(0, 1, 0), Blocks.STONE);

        // The network and its inventory are looked up each time this is called, not once at setup.
        java.util.function.LongSupplier cobble = () -> network(h, new BlockPos(1, 1, 0))
                .storage().computeInventory().get(ItemKey.of(Items.COBBLESTONE));

        // off-filter: não parte
        h.runAfterDelay(30, () -> {
            h.assertBlockPresent(Blocks.STONE, new BlockPos(0, 1, 0));
            part.world.filter().container().setItem(0, new ItemStack(Items.STONE));
        });
        // partir stone → 1 cobblestone na rede
        h.runAfterDelay(60, () -> {
            // The checks run at ticks 30, 60, 90 and 130. Each step swaps the filter or the target
            // block only after the previous outcome has been checked.
            h.assertBlockPresent(Blocks.AIR, new BlockPos(0, 1, 0));
            // Exactly 1 cobblestone means the stone was broken once and its drop went into the
            // network, not onto the ground.
            h.assertTrue(cobble.getAsLong() == 1,
                    "stone breaks into 1 cobblestone in the network, has " + cobble.getAsLong());
            // With an empty filter the iron ore is still expected to break by tick 90.
            part.world.filter().container().setItem(0, ItemStack.EMPTY);
            h.setBlock(new BlockPos(0, 1, 0), Blocks.IRON_ORE);
        });
        // partir iron ore → acaba em raw iron na rede
        h.runAfterDelay(90, () -> {
            h.assertBlockPresent(Blocks.AIR, new BlockPos(0, 1, 0));
            h.assertTrue(network(h, new BlockPos(1, 1, 0)).storage().computeInventory()
                    .get(ItemKey.of(Items.RAW_IRON)) >= 1, "iron ore gives raw iron");
            // The filter is still empty here, so the chest staying put at tick 130 is not caused
            // by the filter.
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
            // Item entities are looked for within 4 blocks of the structure origin. None may
            // appear, so the breaker must not break and drop when it has nowhere to store.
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
        // The network holds 3 logs and 5 diamonds. Diamond is listed first in the filter, but it
        // is not a block.
        n.storage().insert(ItemKey.of(Items.OAK_LOG), 3, false);
        n.storage().insert(ItemKey.of(Items.DIAMOND), 5, false);
        part.world.filter().container().setItem(0, new ItemStack(Items.DIAMOND));
        part.world.filter().container().setItem(1, new ItemStack(Items.OAK_LOG));
        h.runAfterDelay(60, () -> {
            h.assertBlockPresent(Blocks.OAK_LOG, new BlockPos(0, 1, 0));
            var now = network(h, new BlockPos(1, 1, 0));
            // The count drops from 3 logs to 2. Once (0,1,0) is occupied, nothing more is placed.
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
        dev.nexus.item.ColoredCableItem red = (dev.nexus.item.ColoredCableItem)
                NexusItems.COLORED_CABLES.get(dev.nexus.block.CableColor.RED).get();
        // The clicked position is read back below. This holds only while that spot is replaceable,
        // because otherwise placement moves one block along the UP face.
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));

        // colocar o item vermelho no mundo
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(red, 4);
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(at),
                Direction.UP, at, false);
        net.minecraft.world.item.context.BlockPlaceContext ctx =
                new net.minecraft.world.item.context.BlockPlaceContext(h.getLevel(), player,
                        net.minecraft.world.InteractionHand.MAIN_HAND, stack, hit);
        red.place(ctx);
        net.minecraft.world.level.block.state.BlockState state = h.getLevel().getBlockState(at);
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
        // The colored item must have its own name, different from the plain cable's hover name.
        h.assertTrue(redName.getString().contains("NEXUS")
                && !redName.equals(new net.minecraft.world.item.ItemStack(NexusItems.CABLE.get()).getHoverName()),
                "own name: " + redName.getString());

        // e o cabo simples cai como simples
        net.minecraft.world.level.block.state.BlockState plain =
                NexusBlocks.CABLE.get().defaultBlockState();
        java.util.List<net.minecraft.world.item.ItemStack> plainDrops =
                net.minecraft.world.level.block.Block.getDrops(plain, h.getLevel(), at, null);
        h.assertTrue(plainDrops.size() == 1 && plainDrops.get(0).is(NexusItems.CABLE.get()),
                "a plain cable drops a plain cable: " + plainDrops);
        h.succeed();
    }

    // ---------------------------------------------------------------- cell filter

    /** Nº de itens (não tipos) que a célula na slot tem guardados. */
    private static long cellItems(DriveBlockEntity drive, int slot) {
        NexusComponents.CellSummary s =
                drive.cells().getStackInSlot(slot).get(NexusComponents.CELL_SUMMARY.get());
        return s == null ? 0 : s.items();
    }

    /**
     * Slot 0 holds an open cell and slot 1 holds a cell filtered to iron. The filtered cell must
     * be preferred even though the open one comes first.
     */
    @GameTest(template = "empty")
    public static void filteredCellTakesItsItemsFirst(GameTestHelper h) {
        // duas células: a 1ª sem filtro, a 2ª só aceita ferro
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        DriveBlockEntity drive = Tests.be(h, new BlockPos(1, 1, 0));
        drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        ItemStack ironCell = new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get());
        List<ItemStack> filter = new java.util.ArrayList<>();
        filter.add(new ItemStack(Items.IRON_INGOT));
        ironCell.set(NexusComponents.CELL_FILTER.get(),
                net.minecraft.world.item.component.ItemContainerContents.fromItems(filter));
        drive.cells().setStackInSlot(1, ironCell);

        Network n = network(h, new BlockPos(1, 1, 0));
        // ferro vai inteiro para a célula filtrada, mesmo havendo outra aberta antes
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 40, false) == 40, "40 iron stored");
        // Index 1 is the iron cell. All 40 ingots must land there and none in slot 0.
        h.assertTrue(cellItems(drive, 1) == 40 && cellItems(drive, 0) == 0,
                "all iron went to the iron cell (slot 2), not the first one: " + cellItems(drive, 0)
                        + " / " + cellItems(drive, 1));
        // terra é recusada pela célula de ferro → vai para a aberta
        h.assertTrue(n.storage().insert(ItemKey.of(Items.DIRT), 7, false) == 7, "7 dirt stored");
        // Dirt is refused by the iron cell, so all 7 go to slot 0. The iron count stays at 40.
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
        // Clearing must remove the CELL_FILTER component entirely, not leave an empty filter
        // behind.
        h.assertTrue(dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem()).isOpen()
                && !player.getMainHandItem().has(NexusComponents.CELL_FILTER.get()), "clear: the cell is open again");
        // válida enquanto a célula está em mãos; deixa a mão → menu fecha-se
        h.assertTrue(reopened.stillValid(player), "valid while the cell is in hand");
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
        n.storage().insert(ItemKey.of(Items.OAK_PLANKS), 8, false);

        net.minecraft.world.entity.player.Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // The player stands two blocks from the drive, with no terminal block anywhere, so only
        // the item link gives access.
        player.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(1, 1, 2))));
        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        // The link holds the dimension plus the absolute position of the drive.
        net.minecraft.core.GlobalPos link = net.minecraft.core.GlobalPos.of(h.getLevel().dimension(),
                h.absolutePos(new BlockPos(1, 1, 0)));
        ItemStack wireless = new ItemStack(NexusItems.WIRELESS_TERMINAL.get());
        wireless.set(NexusComponents.LINK.get(), link);
        player.setItemInHand(hand, wireless);

        dev.nexus.menu.TerminalMenu menu = dev.nexus.menu.TerminalMenu.wireless(1, player.getInventory(), hand, link);
        h.assertTrue(menu.tabs().contains(dev.nexus.menu.TerminalTab.CRAFTING)
                && menu.tabs().contains(dev.nexus.menu.TerminalTab.PATTERNS),
                "the wireless terminal has the Crafting and Recipes tabs: " + menu.tabs());

        // crafting: mete as tábuas na grelha
        List<List<net.minecraft.world.item.ItemStack>> wanted = new java.util.ArrayList<>();
        // Grid indices 0, 1, 3 and 4 form a 2×2 square of planks in the 3×3 grid, which is the
        // crafting table recipe.
        for (int i = 0; i < 9; i++) {
            wanted.add(i == 0 || i == 1 || i == 3 || i == 4
                    ? List.of(new ItemStack(Items.OAK_PLANKS)) : List.of());
        }
        menu.fillGrid(player, wanted);
        // Slot 9 is the crafting output.
        menu.quickMoveStack(player, 9); // shift+click no output: crafta o possível
        h.assertTrue(player.getInventory().countItem(Items.CRAFTING_TABLE) == 1,
                "crafted a table far from any terminal block");
        // Of the 8 planks, 4 made the table and the other 4 were pulled into the grid to refill
        // it, leaving 0 in the network.
        h.assertTrue(n.storage().extract(ItemKey.of(Items.OAK_PLANKS), 64, true) == 0,
                "the grid refilled with the last 4 planks");

        // recipes: grava a receita no blank em slot
        List<net.minecraft.world.item.ItemStack> in = new java.util.ArrayList<>();
        for (int i = 0; i < 9; i++) {
            in.add(i == 0 || i == 1 || i == 3 || i == 4 ? new ItemStack(Items.OAK_PLANKS) : net.minecraft.world.item.ItemStack.EMPTY);
        }
        menu.setGhosts(false, in, List.of());
        ((net.minecraft.world.inventory.Slot) menu.slots.get(22)).set(new ItemStack(NexusItems.BLANK_PATTERN.get(), 2));
        menu.clickMenuButton(player, 2);
        dev.nexus.core.crafting.EncodedPattern written = ((net.minecraft.world.inventory.Slot) menu.slots.get(23))
                .getItem().get(NexusComponents.ENCODED_PATTERN.get());
        h.assertTrue(written != null && written.primaryOutput().equals(ItemKey.of(Items.CRAFTING_TABLE))
                && written.substitutes(), "card written (substitutes on by default)");

        // fecha o terminal: a grelha volta à rede
        menu.removed(player);
        h.assertTrue(n.storage().extract(ItemKey.of(Items.OAK_PLANKS), 64, true) == 4,
                "the 4 planks left in the grid went back to the network");
        h.assertTrue(player.getInventory().countItem(NexusItems.BLANK_PATTERN.get()) == 1
                        && player.getInventory().countItem(NexusItems.ENCODED_PATTERN.get()) == 1,
                "the blank and the written card are in the inventory");
        // reabrir repõe a receita que se estava a gravar
        dev.nexus.menu.TerminalMenu again = dev.nexus.menu.TerminalMenu.wireless(2, player.getInventory(), hand, link);
        // Slots 10 and 19 hold the recipe input and output being written. They must reappear when
        // the terminal is reopened from the same item.
        h.assertTrue(((net.minecraft.world.inventory.Slot) again.slots.get(10)).getItem().is(Items.OAK_PLANKS)
                && ((net.minecraft.world.inventory.Slot) again.slots.get(19)).getItem().is(Items.CRAFTING_TABLE),
                "the recipe being written is still there");
        h.assertTrue(again.stillValid(player), "valid while held");
        player.setItemInHand(hand, net.minecraft.world.item.ItemStack.EMPTY);
        h.assertTrue(!again.stillValid(player), "closes when the terminal leaves the hand");
        h.succeed();
    }
}
