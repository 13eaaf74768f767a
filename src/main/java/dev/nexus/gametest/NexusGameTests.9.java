package dev.nexus.gametest;

import dev.nexus.core.search.SearchQuery;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.part.FacadeItem;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

public final class NexusGameTests {

    @GameTest(template = "empty")
    public static void otherModsFacadesDisguiseCables(final GameTestHelper h) {
        // A stack without a facade component yields null.
        h.assertTrue(FacadeItem.foreignBlockOf(new ItemStack(Items.STONE)) == null, "a plain block is not a facade");

        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());
        final var cable = (dev.nexus.blockentity.CableBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(1, 1, 1));

        // Only logged. With neither mod loaded the test still succeeds, having checked nothing but
        // the plain-stone case.
        int tested = 0;
        if (ModList.get().isLoaded("ae2")) {
            final ItemStack facade = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse("ae2:facade")));
            // The raw cast makes the registry entry usable as a typed component. foreignBlockOf is
            // only exercised if the value set below has the type AE2 stores, a Holder<Item>.
            final DataComponentType<Holder<Item>> type = (DataComponentType) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    net.minecraft.resources.Identifier.parse("ae2:facade_item"));
            facade.set(type, Items.STONE_BRICKS.builtInRegistryHolder());
            h.assertTrue(FacadeItem.foreignBlockOf(facade) == Blocks.STONE_BRICKS, "AE2 facade read");

            // placeOn works in level coordinates, so the test position is made absolute.
            FacadeItem.placeOn(h.getLevel(), h.absolutePos(new BlockPos(1, 1, 1)),
                    Blocks.STONE_BRICKS, facade, null);
            // placeOn uses up the facade stack it is given, so after a successful placement the
            // cable holds the block and the stack is empty.
            h.assertTrue(cable.facade() == Blocks.STONE_BRICKS && facade.isEmpty(), "the cable wears it");
            // removeFacade hands back the AE2 facade item, not a Nexus one, so a facade taken off
            // a cable returns to the mod it came from.
            final ItemStack back = cable.removeFacade();
            h.assertTrue(back.getItem() == BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse("ae2:facade")),
                    "taking it off gives the AE2 facade back: " + back);
            tested++;
        }
        if (ModList.get().isLoaded("integrateddynamics")) {
            final ItemStack facade = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse("integrateddynamics:facade")));
            // Same raw cast; Integrated Dynamics keys its facade by a BlockState, so a different
            // read path is covered.
            final DataComponentType<BlockState> type = (DataComponentType) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    net.minecraft.resources.Identifier.parse("integrateddynamics:facade_block"));
            h.assertTrue(type != null, "ID facade component exists");
            facade.set(type, Blocks.OAK_PLANKS.defaultBlockState());
            h.assertTrue(FacadeItem.foreignBlockOf(facade) == Blocks.OAK_PLANKS, "Integrated Dynamics facade read");
            tested++;
        }
        dev.nexus.NexusMod.LOG.info("[test] facades of other mods checked: {}", tested);
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void mekanismQioDrivesWorkInTheDrive(final GameTestHelper h) {
        // Without Mekanism there is no QIO item, so the test passes rather than failing on an
        // absent registry entry.
        if (!net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
            h.succeed();
            return;
        }
        final Item qio = BuiltInRegistries.ITEM.getValue(
                net.minecraft.resources.Identifier.parse("mekanism:qio_drive_base"));

        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        final var drive = (dev.nexus.blockentity.DriveBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(1, 1, 1));

        h.assertTrue(dev.nexus.blockentity.DriveBlockEntity.isCell(new ItemStack(qio)), "the Drive accepts a QIO Drive");
        drive.cells().setStackInSlot(0, new ItemStack(qio));

        final var n = network(h, new BlockPos(1, 1, 1));
        h.assertTrue(n.storage().insert(ItemKey.of(Items.IRON_INGOT), 100L, false) == 100L,
                "100 iron stored in the QIO drive");
        h.assertTrue(n.storage().extract(ItemKey.of(Items.IRON_INGOT), 30L, false) == 30L,
                "30 taken back");

        // The contents follow the item: move it to another Drive.
        final ItemStack moved = drive.cells().getStackInSlot(0).copy();
        h.setBlock(new BlockPos(3, 1, 1), NexusBlocks.DRIVE.get());
        final var other = (dev.nexus.blockentity.DriveBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(3, 1, 1));
        other.cells().setStackInSlot(0, moved);
        final var n2 = network(h, new BlockPos(3, 1, 1));
        final long iron = n2.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT));
        h.assertTrue(iron >= 70L, "the 70 iron live in the drive item itself: " + iron);
        h.succeed();
    }

    // --- search -------------------------------------------------------------------

    private static dev.nexus.core.search.SearchQuery.Subject subject(ItemStack stack, long amount) {
        // The tooltip is passed as a function of the key so the query can build it when needed;
        // each tooltip line ends with '\n'.
        return dev.nexus.core.search.SearchQuery.of(dev.nexus.core.storage.ItemKey.of(stack), amount,
                k -> {
                    final var out = new StringBuilder();
                    for (final var line : k.displayStack().getTooltipLines(Item.TooltipContext.EMPTY, null,
                            net.minecraft.world.item.TooltipFlag.NORMAL)) {
                        out.append(line.getString()).append('\n');
                    }
                    return out.toString();
                });
    }

    @GameTest(template = "empty")
    public static void searchUnderstandsModsTagsTooltipsAndAmounts(final GameTestHelper h) {
        final Function<String, SearchQuery> q = SearchQuery::parse;

        final var iron = subject(new ItemStack(Items.IRON_INGOT), 100L);
        final var gold = subject(new ItemStack(Items.GOLD_INGOT), 5L);
        final var cell = subject(new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                dev.nexus.core.cell.CellTier.BASIC).get()), 1L);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // Enchantments are looked up through the level's registries; lookupOrThrow and getOrThrow
        // throw if the entry is missing.
        sword.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.LOOTING), 2);
        final var lootSword = subject(sword, 1L);

        h.assertTrue(q.apply("iron").test(iron) && !q.apply("iron").test(gold), "a word matches the name");
        h.assertTrue(q.apply("iron_ingot").test(iron), "and the id");
        h.assertTrue(q.apply("@nexus").test(cell) && !q.apply("@nexus").test(iron), "@mod by mod id");
        h.assertTrue(q.apply("#ingots").test(iron) && q.apply("#ingots").test(gold)
                && !q.apply("#ingots").test(cell), "#tag");
        h.assertTrue(q.apply("-@minecraft").test(cell) && !q.apply("-@minecraft").test(iron),
                "-@mod leaves a mod out");
        h.assertTrue(q.apply("#ingots -gold").test(iron)
                && !q.apply("#ingots -gold").test(gold), "words add up, - excludes");
        h.assertTrue(q.apply("iron | gold").test(gold) && q.apply("iron | gold").test(iron)
                && !q.apply("iron | gold").test(cell), "| is or");
        // Amounts come from subject(): iron 100 is over 64, gold 5 is not but meets <=5, and the
        // cell has 1.
        h.assertTrue(q.apply(">64").test(iron) && !q.apply(">64").test(gold)
                && q.apply("<=5").test(gold) && q.apply("=1").test(cell), "amounts");
        // 0.1k is 100, so >= matches iron at exactly 100; 1k is 1000, which iron does not reach.
        h.assertTrue(q.apply(">=0.1k #ingots").test(iron) && !q.apply(">=1k").test(iron),
                "k suffix: 0.1k = 100");

        // $ reads the real tooltip: the sword with Looting matches, the plain
        // one does not.
        final var tip = q.apply("$looting");
        h.assertTrue(tip.needsTooltip() && tip.test(lootSword)
                && !tip.test(subject(new ItemStack(Items.DIAMOND_SWORD), 1L)), "$ finds enchantments in the tooltip");

        h.assertTrue(q.apply("\"iron ingot\"").test(iron)
                && !q.apply("\"ingot iron\"").test(iron), "quotes keep a phrase");

        // An empty query, a bare "@" and a lone "-" put no constraint on the result.
        h.assertTrue(q.apply("").test(cell) && q.apply("  @ ").test(cell) && q.apply("-").test(cell),
                "empty and half-typed searches show everything");

        // For JEI the # and $ prefixes are swapped and amounts are dropped.
        h.assertTrue(dev.nexus.core.search.SearchQuery.toJei("#ingots -$fire >64 | @mek")
                .equals("$ingots -#fire | @mek"), "JEI gets # and $ swapped and no amounts: "
                + dev.nexus.core.search.SearchQuery.toJei("#ingots -$fire >64 | @mek"));
        h.assertTrue(dev.nexus.core.search.SearchQuery.fromJei("$ingots #fire").equals("#ingots $fire"),
                "and back");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void searchIgnoresAccentsCaseAndSmallTypos(final GameTestHelper h) {
        final Function<String, SearchQuery> q = SearchQuery::parse;
        final var chest = dev.nexus.core.search.SearchQuery.of("Baú", "minecraft:chest", "minecraft", 3L);
        final var piston = dev.nexus.core.search.SearchQuery.of("Pistão", "minecraft:piston", "minecraft", 1L);
        final var sugar = dev.nexus.core.search.SearchQuery.of("Açúcar", "minecraft:sugar", "minecraft", 1L);
        final var table = dev.nexus.core.search.SearchQuery.of("Crafting Table", "minecraft:crafting_table",
                "minecraft", 1L);
        final var lantern = dev.nexus.core.search.SearchQuery.of("Jack o'Lantern", "minecraft:jack_o_lantern",
                "minecraft", 1L);
        final var diamond = dev.nexus.core.search.SearchQuery.of("Diamante", "minecraft:diamond", "minecraft", 1L);
        final var redstone = dev.nexus.core.search.SearchQuery.of("Pó de Redstone", "minecraft:redstone",
                "minecraft", 1L);
        final var iron = dev.nexus.core.search.SearchQuery.of("Barra de Ferro", "minecraft:iron_ingot",
                "minecraft", 1L);

        // fold trims, lowercases, strips accents and punctuation and collapses runs of spaces: "
        // Baú  de FERRO!" becomes "bau de ferro".
        h.assertTrue(dev.nexus.core.search.SearchText.fold("  Baú  de FERRO!").equals("bau de ferro"),
                "fold: " + dev.nexus.core.search.SearchText.fold("  Baú  de FERRO!"));

        // Accents and letter case are ignored.
        h.assertTrue(q.apply("bau").test(chest) && q.apply("BAU").test(chest)
                && q.apply("baú").test(chest) && q.apply("Baú").test(chest), "bau finds Baú");
        h.assertTrue(q.apply("pistao").test(piston) && q.apply("acucar").test(sugar)
                && !q.apply("acucar").test(piston), "no accents, no cedilla");
        h.assertTrue(q.apply("craftingtable").test(table) && q.apply("crafting_table").test(table)
                && q.apply("\"crafting table\"").test(table), "spaces and _ do not matter");
        h.assertTrue(q.apply("jack o lantern").test(lantern) && q.apply("olantern").test(lantern),
                "apostrophes do not matter");
        h.assertTrue(q.apply("-bau").test(piston) && !q.apply("-bau").test(chest),
                "excluding also ignores accents");

        // 'diamnte' misses one letter of diamante: the exact search does not
        // guess, the tolerant one forgives one wrong letter.
        final var typo = q.apply("diamnte");
        // The plain test stays exact; only tolerant() forgives typos, and it is null when no word
        // qualifies.
        h.assertTrue(!typo.test(diamond), "the exact search does not guess");
        h.assertTrue(typo.tolerant() != null && typo.tolerant().test(diamond)
                && !typo.tolerant().test(iron), "the tolerant one forgives one wrong letter");

        h.assertTrue(q.apply("redstnoe").tolerant().test(redstone)
                && q.apply("ferrro").tolerant().test(iron), "swapped and doubled letters");
        // "bua" has 3 letters, below the 4 needed to guess, so there is no tolerant query at all.
        h.assertTrue(q.apply("bua").tolerant() == null, "words under 4 letters never guess");
        // "-ferro" is applied exactly even in the tolerant query, so iron stays excluded while
        // "diamnte" still finds Diamante.
        h.assertTrue(!q.apply("diamnte -ferro").tolerant().test(iron)
                && q.apply("diamnte -ferro").tolerant().test(diamond), "an excluded word stays exact");
        // A 5-letter word with no overlap, or a different short word, is too far off to match.
        h.assertTrue(!q.apply("xyzwq").tolerant().test(diamond)
                && !q.apply("ouro").tolerant().test(iron), "typos stay small");

        // "barrra" has one extra letter and matches within "barra de ferro"; "carvao" is not close
        // to "barra".
        h.assertTrue(dev.nexus.core.search.SearchText.nearlyContains("barra de ferro", "barrra")
                && !dev.nexus.core.search.SearchText.nearlyContains("barra", "carvao"), "nearlyContains");
        h.succeed();
    }

    // --- cell filter cards: fuzzy and inverted ----------------------------------

    private static ItemStack cellWith(final dev.nexus.core.cell.CellTier tier,
            final java.util.List<ItemStack> filter, final Item... cards) {
        final ItemStack cell = new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(tier).get());
        // The component is only set when there is something to store, so a cell with no filter or
        // no cards lacks that component entirely.
        if (!filter.isEmpty()) {
            cell.set(dev.nexus.registry.NexusComponents.CELL_FILTER.get(),
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(filter));
        }
        final java.util.List<ItemStack> list = new java.util.ArrayList<>();
        for (final var c : cards) {
            list.add(new ItemStack(c));
        }
        if (!list.isEmpty()) {
            cell.set(dev.nexus.registry.NexusComponents.CELL_CARDS.get(),
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(list));
        }
        return cell;
    }

    @GameTest(template = "empty")
    public static void cellCardsMakeTheFilterFuzzyOrInverted(final GameTestHelper h) {
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.DRIVE.get());
        final var drive = (dev.nexus.blockentity.DriveBlockEntity)
                dev.nexus.gametest.framework.Tests.be(h, new BlockPos(1, 1, 0));

        // Slot 0: Basic, fuzzy pickaxe cell. Slot 1: an inverted dirt cell,
        // it refuses exactly one thing: dirt.
        drive.cells().setStackInSlot(0, cellWith(dev.nexus.core.cell.CellTier.BASIC,
                java.util.List.of(new ItemStack(Items.IRON_PICKAXE)), dev.nexus.registry.NexusItems.FUZZY_CARD.get()));
        drive.cells().setStackInSlot(1, cellWith(dev.nexus.core.cell.CellTier.BASIC,
                java.util.List.of(new ItemStack(Items.DIRT)), dev.nexus.registry.NexusItems.INVERTER_CARD.get()));

        var n = network(h, new BlockPos(1, 1, 0));
        ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
        // A damaged pickaxe is a different ItemKey from a new one, so only a fuzzy filter can
        // match it.
        worn.setDamageValue(57); // not the same key as a new pickaxe
        h.assertTrue(n.storage().insert(ItemKey.of(worn), 1L, false) == 1L, "worn pickaxe stored");
        // The inverted cell in slot 1 would also accept the pickaxe; the fuzzy match has to win
        // over it.
        h.assertTrue(cellItems(drive, 0) == 1L && cellItems(drive, 1) == 0L,
                "fuzzy: the worn pickaxe goes to the pickaxe cell first");

        // dirt: the fuzzy cell only takes pickaxes, the inverted one refuses
        // nothing except dirt, so dirt has no home
        h.assertTrue(n.storage().insert(ItemKey.of(Items.DIRT), 5L, false) == 0L,
                "inverted: dirt is the one thing the open-ish cell refuses (and the fuzzy cell only takes pickaxes)");
        h.assertTrue(n.storage().insert(ItemKey.of(Items.COBBLESTONE), 9L, false) == 9L
                && cellItems(drive, 1) == 9L, "inverted: anything else goes in");

        // a plain pickaxe cell without the Fuzzy Card
        drive.cells().setStackInSlot(2, cellWith(dev.nexus.core.cell.CellTier.BASIC,
                java.util.List.of(new ItemStack(Items.IRON_PICKAXE))));
        drive.cells().setStackInSlot(0, ItemStack.EMPTY); // take the fuzzy pickaxe cell out
        // The network is looked up again after the slot changes so the insert below goes through
        // the cells now present.
        n = network(h, new BlockPos(1, 1, 0));
        ItemStack worn2 = new ItemStack(Items.IRON_PICKAXE);
        worn2.setDamageValue(12);
        n.storage().insert(ItemKey.of(worn2), 1L, false);
        // Slot 1 held 9 cobblestone; the worn pickaxe rejected by the exact filter makes 10.
        h.assertTrue(cellItems(drive, 2) == 0L && cellItems(drive, 1) == 10L,
                "without the Fuzzy Card the exact filter refuses a worn pickaxe (it went to the inverted cell)");

        // inverted cells never take priority over open cells
        final var f = dev.nexus.core.cell.StorageCellItem.filterOf(drive.cells().getStackInSlot(1));
        // prefers is false for an inverted cell, so it is never chosen ahead of open cells.
        h.assertTrue(f.inverted() && !f.fuzzy() && !f.prefers(ItemKey.of(Items.COBBLESTONE)),
                "an inverted cell never pulls items ahead of open cells");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void cellFilterScreenKeepsCardsInsideTheCell(final GameTestHelper h) {
        final var player = h.makeMockPlayer(GameType.SURVIVAL);
        final ItemStack cell = new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                dev.nexus.core.cell.CellTier.BASIC).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, cell);
        player.getInventory().setItem(9, new ItemStack(dev.nexus.registry.NexusItems.FUZZY_CARD.get(), 3));
        player.getInventory().setItem(10, new ItemStack(dev.nexus.registry.NexusItems.INVERTER_CARD.get(), 1));

        final var menu = new dev.nexus.menu.CellFilterMenu(1, player.getInventory(), InteractionHand.MAIN_HAND);
        // playerStart is the menu slot of inventory slot 9, the first main inventory slot after
        // the hotbar; inventory slot 10 follows it.
        final int inv9 = menu.playerStart();
        final int inv10 = menu.playerStart() + 1;
        menu.quickMoveStack(player, inv9);
        // A card slot holds one card, so the count drops from 3 to 2 and stays there.
        menu.quickMoveStack(player, inv9); // the second Fuzzy Card is refused
        h.assertTrue(player.getInventory().getItem(9).getCount() == 2, "shift-click puts one Fuzzy Card in (a second one is refused)");
        menu.quickMoveStack(player, inv10);
        h.assertTrue(player.getInventory().getItem(10).isEmpty(), "and the Inverter Card in the other slot");

        // both cards are in the cell's data now, and filterOf knows
        var f = dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem());
        h.assertTrue(f.fuzzy() && f.inverted(), "both cards are inside the cell now");

        // taking one out puts it back in the inventory
        menu.quickMoveStack(player, menu.cardStart());
        h.assertTrue(player.getInventory().countItem(dev.nexus.registry.NexusItems.FUZZY_CARD.get()) == 3,
                "taking a card out gives it back");
        h.assertTrue(!dev.nexus.core.cell.StorageCellItem.filterOf(player.getMainHandItem()).fuzzy(),
                "and the cell no longer has it");

        // and the card slots do not follow to another cell
        final ItemStack other = new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                dev.nexus.core.cell.CellTier.BASIC).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, other);
        // Once the hand holds a different stack the menu is invalid. Writing to its card container
        // must not reach the new cell.
        h.assertTrue(!menu.stillValid(player), "another cell in hand closes the screen");
        menu.cards().setItem(0, new ItemStack(dev.nexus.registry.NexusItems.FUZZY_CARD.get()));
        h.assertTrue(!other.has(dev.nexus.registry.NexusComponents.CELL_CARDS.get()),
                "no copy of the cards ends up in the other cell");
        h.succeed();
    }

    // --- ore drops ----------------------------------------------------------------

    /** Places the block and lists what it would drop when mined with the tool. */
    private static List<ItemStack> drops(final GameTestHelper h, final Block block, final ItemStack tool) {
        final BlockPos at = new BlockPos(1, 1, 1);
        h.setBlock(at, block);
        // Ores have no block entity and no entity is needed for drops, hence the two nulls.
        return Block.getDrops(h.getBlockState(at), h.getLevel(), h.absolutePos(at), null, null, tool);
    }

    private static ItemStack silkPickaxe(final GameTestHelper h) {
        final ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
        pick.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH), 1);
        return pick;
    }

    @GameTest(template = "empty")
    public static void newOresDropTheirRawMaterials(final GameTestHelper h) {
        // getDrops does not damage the tool, so the same pickaxe serves every ore.
        final ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        for (final var pair : List.of(
                Map.entry((Block) NexusBlocks.FLUXITE_ORE.get(), (Item) NexusItems.RAW_FLUXITE.get()),
                Map.entry((Block) NexusBlocks.DEEPSLATE_FLUXITE_ORE.get(), (Item) NexusItems.RAW_FLUXITE.get()),
                Map.entry((Block) NexusBlocks.VOIDITE_ORE.get(), (Item) NexusItems.RAW_VOIDITE.get()))) {
            final var d = drops(h, pair.getKey(), pick);
            // Without Fortune each ore should yield exactly one stack of its raw material.
            h.assertTrue(d.size() == 1 && d.get(0).is(pair.getValue()),
                    pair.getKey() + " drops its raw material: " + d);
            final var silk = drops(h, pair.getKey(), silkPickaxe(h));
            h.assertTrue(silk.size() == 1 && silk.get(0).is(pair.getKey().asItem()),
                    "silk touch keeps the ore");
            // mining the ore needs an iron pickaxe
            h.assertTrue(pair.getKey().defaultBlockState().is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL),
                    "needs an iron pickaxe");
        }

        final BlockState ore = NexusBlocks.FLUXITE_ORE.get().defaultBlockState();
        // The tag alone does not prove tool tiers apply, so both sides of the boundary are
        // checked.
        h.assertTrue(!new ItemStack(Items.STONE_PICKAXE).isCorrectToolForDrops(ore)
                && pick.isCorrectToolForDrops(ore), "a stone pickaxe gets nothing, iron does");
        h.succeed();
    }

}
