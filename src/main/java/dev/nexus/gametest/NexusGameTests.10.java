package dev.nexus.gametest;

import dev.nexus.core.Recipes;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class NexusGameTests {

    /** Cristalite bourgeonnante : les quatre paliers poussent, puis les ticks aleatoires et la recolte. */
    @GameTest(template = "empty")
    public static void cristaliteGrowsFromBuddingBlocks(GameTestHelper h) {
        BlockPos budding = new BlockPos(1, 1, 1);
        h.setBlock(budding, NexusBlocks.BUDDING_CRISTALITE.get());
        net.minecraft.server.level.ServerLevel level = h.getLevel();
        BlockPos abs = h.absolutePos(budding);
        // Les 4 paliers, un appel a grow chacun : petit, moyen, grand, grappe
        List<net.minecraft.world.level.block.AmethystClusterBlock> steps = List.of(
                NexusBlocks.SMALL_CRISTALITE_BUD.get(), NexusBlocks.MEDIUM_CRISTALITE_BUD.get(),
                NexusBlocks.LARGE_CRISTALITE_BUD.get(), NexusBlocks.CRISTALITE_CLUSTER.get());
        for (var step : steps) {
            // grow works on the level with absolute coordinates, while the helper reads back with
            // relative ones. That is why both budding and abs are kept.
            dev.nexus.block.BuddingCristaliteBlock.grow(level, abs, net.minecraft.core.Direction.UP);
            var above = h.getBlockState(budding.above());
            h.assertTrue(above.is(step) && above.getValue(
                            net.minecraft.world.level.block.AmethystClusterBlock.FACING)
                            == net.minecraft.core.Direction.UP,
                    "grows " + step + ", is " + above);
        }
        // Une grappe complete reste une grappe
        dev.nexus.block.BuddingCristaliteBlock.grow(level, abs, net.minecraft.core.Direction.UP);
        h.assertTrue(h.getBlockState(budding.above()).is(NexusBlocks.CRISTALITE_CLUSTER.get()),
                "a full cluster stays a cluster");
        // Les ticks aleatoires font pousser des bourgeons sur les faces libres
        var random = net.minecraft.util.RandomSource.create(7L);
        // A fixed seed of 7 and 200 random ticks make the growth repeatable. At least 5 of the six
        // neighbours must hold a bud or cluster, and one of them is the cluster already above.
        for (int i = 0; i < 200; i++) {
            h.getBlockState(budding).randomTick(level, abs, random);
        }
        int buds = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            if (h.getBlockState(budding.relative(d)).getBlock()
                    instanceof net.minecraft.world.level.block.AmethystClusterBlock) {
                buds++;
            }
        }
        h.assertTrue(buds >= 5, "random ticks grew buds on the free faces: " + buds);
        // Recolte : une grappe a la pioche donne 4 eclats
        var cluster = net.minecraft.world.level.block.Block.getDrops(
                h.getBlockState(budding.above()), level, abs.above(), null, null,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
        // An iron pickaxe without enchantments must drop exactly one stack of 4 shards.
        h.assertTrue(cluster.size() == 1
                        && cluster.get(0).is(NexusItems.CRISTALITE_SHARD.get())
                        && cluster.get(0).getCount() == 4,
                "a cluster mined with a pickaxe gives 4 shards: " + cluster);
        // Le bloc bourgeonnant ne se deplace pas tel quel : le casser,
        // meme a la soie, rend un bloc de cristalite
        var budDrops = net.minecraft.world.level.block.Block.getDrops(
                h.getBlockState(budding), level, abs, null, null, silkPickaxe(h));
        h.assertTrue(budDrops.size() == 1
                        && budDrops.get(0).is(NexusItems.CRISTALITE_BLOCK.get().asItem()),
                "budding cristalite never moves as itself: breaking it gives "
                        + "a Cristalite block back "
                        + budDrops);
        h.succeed();
    }

    /**
     * Minerais et geodes se generent pour de vrai : on place les
     * features configurees du registre dans un volume de pierre (ou
     * de pierre de l'End), puis on compte les blocs poses.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void newOresAndGeodesGenerate(GameTestHelper h) {
        var level = h.getLevel();
        var features = level.registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE);
        // Les trois features sont bien rattachees aux biomes, pas seulement definies
        var modifiers = level.registryAccess().lookupOrThrow(
                net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.BIOME_MODIFIERS);
        for (String id : List.of("fluxite_ore", "voidite_ore", "cristalite_geode")) {
            h.assertTrue(modifiers.containsKey(dev.nexus.NexusMod.id(id)),
                    "biome modifier " + id + " is loaded");
        }
        // The 23-block stone cube spans center ±11. The geode is counted over ±10 and everything
        // is cleared over ±12, so the count stays inside the stone and the cleanup also covers
        // anything placed at its edge.
        BlockPos center = h.absolutePos(new BlockPos(2, 40, 2));
        // Un cube de pierre, assez grand pour la geode
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-11, -11, -11),
                center.offset(11, 11, 11))) {
            // Flag 2 sends the change to clients without notifying neighbours, so filling the cube
            // does not trigger physics or block updates.
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        }
        // Geode : on la place avec plusieurs graines
        var geode = features.getOrThrow(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.CONFIGURED_FEATURE,
                dev.nexus.NexusMod.id("cristalite_geode")));
        int crystal = 0;
        int budding = 0;
        // Each pass places the geode with a fixed seed from 0 to 4, so a run is repeatable and a
        // seed that yields a small geode does not decide the outcome on its own.
        for (int seed = 0; seed < 5 && crystal == 0; seed++) {
            geode.value().place(level, level.getChunkSource().getGenerator(),
                    net.minecraft.util.RandomSource.create(seed), center);
        }
        // Only cristalite and budding cristalite are counted. Stone left untouched by the geode is
        // ignored.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-10, -10, -10),
                center.offset(10, 10, 10))) {
            var state = level.getBlockState(p);
            if (state.is(NexusBlocks.CRISTALITE_BLOCK.get())) {
                crystal++;
            }
            if (state.is(NexusBlocks.BUDDING_CRISTALITE.get())) {
                budding++;
            }
        }
        int[] found = new int[2];
        List<Map.Entry<String, Block>> ores = List.of(
                Map.entry("fluxite_ore", Blocks.STONE),
                Map.entry("voidite_ore", Blocks.END_STONE));
        for (int k = 0; k < 2; k++) {
            // Ore cubes sit at x + 30 and x + 42 and are 9 blocks wide (±4). That keeps them clear
            // of the geode area, which ends at +12, and of each other, since one ends at 34 and
            // the next starts at 38.
            BlockPos c = center.offset(30 + k * 12, 0, 0);
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -4, -4), c.offset(4, 4, 4))) {
                level.setBlock(p, ores.get(k).getValue().defaultBlockState(), 2);
            }
            var ore = features.getOrThrow(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.CONFIGURED_FEATURE,
                    dev.nexus.NexusMod.id(ores.get(k).getKey())));
            for (int seed = 0; seed < 5; seed++) {
                ore.value().place(level, level.getChunkSource().getGenerator(),
                        net.minecraft.util.RandomSource.create(seed), c);
            }
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -4, -4), c.offset(4, 4, 4))) {
                var state = level.getBlockState(p);
                // Either ore counts in either cube, so found[k] shows that some ore grew in that
                // host block, not which ore it was.
                if (state.is(NexusBlocks.FLUXITE_ORE.get())
                        || state.is(NexusBlocks.VOIDITE_ORE.get())) {
                    found[k]++;
                }
                // Each block is cleared as it is counted, so no ore cube outlives its own pass.
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-12, -12, -12),
                center.offset(12, 12, 12))) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
        }
        // The assertions come after every cleanup, so a failure never leaves the stone or ore
        // volumes in the level.
        h.assertTrue(crystal > 20 && budding > 0,
                "the geode has cristalite (" + crystal + ") and budding blocks (" + budding + ")");
        h.assertTrue(found[0] > 0 && found[1] > 0,
                "fluxite in stone (" + found[0] + ") and voidite in end stone (" + found[1] + ")");
        h.succeed();
    }

    /**
     * Toutes les recettes NEXUS doivent traverser le reseau (STREAM_CODEC) :
     * ce test les passe toutes en revue.
     */
    @GameTest(template = "empty")
    public static void recipesCanBeSentToClients(GameTestHelper h) {
        int sent = 0;
        for (RecipeHolder<?> holder : Recipes.map(h.getLevel()).values()) {
            // Only this mod's namespace is checked. Recipes from other namespaces are skipped.
            if (!holder.id().identifier().getNamespace().equals("nexus_systems")) {
                continue;
            }
            // Each recipe gets a fresh buffer, so bytes left by one round trip cannot leak into
            // the next decode.
            var buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(), h.getLevel().registryAccess());
            Recipe.STREAM_CODEC.encode(buf, holder.value());
            Recipe<?> back = Recipe.STREAM_CODEC.decode(buf);
            // The round trip is judged only by getting the same serializer instance back, not by
            // comparing the full recipe.
            h.assertTrue(back.getSerializer() == holder.value().getSerializer(),
                    "round trip of " + holder.id());
            sent++;
        }
        // Requiring more than 50 recipes keeps the test from passing when the loop finds nothing
        // to send.
        h.assertTrue(sent > 50, "NEXUS recipes found: " + sent);
        h.succeed();
    }

    /**
     * Les nouveaux materiaux doivent servir : traitement par le
     * Refiner, fonte du minerai brut, et exigences aux hauts
     * paliers (les anciens tiers, eux, restent inchanges).
     */
    @GameTest(template = "empty")
    public static void newMaterialsAreProcessedAndNeededAtHighTiers(GameTestHelper h) {
        // A missing recipe id throws at once, so a renamed or removed recipe fails the test
        // instead of counting as "not used".
        java.util.function.Function<String, Recipe<?>> recipe = id ->
                Recipes.byId(h.getLevel(), dev.nexus.NexusMod.id(id))
                        .map(RecipeHolder::value)
                        .orElseThrow(() -> new IllegalStateException("no recipe " + id));
        // Machine recipes are checked through their inputs, and other recipes through their
        // ingredient list. An item counts as used if any input accepts a single stack of it.
        java.util.function.BiPredicate<String, Item> uses = (id, item) ->
                recipe.apply(id) instanceof dev.nexus.machine.MachineRecipe m
                        ? m.inputs().stream().anyMatch(i ->
                        i.ingredient().test(new net.minecraft.world.item.ItemStack(item)))
                        : Recipes.ingredients(recipe.apply(id)).stream()
                        .anyMatch(i -> i.test(new net.minecraft.world.item.ItemStack(item)));
        // Raffinage : minerai brut -> 2 poudres
        var refine = (dev.nexus.machine.MachineRecipe) recipe.apply("refining/fluxite_dust_from_raw");
        h.assertTrue(refine.result().is(NexusItems.FLUXITE_DUST.get()) && refine.result().getCount() == 2,
                "Refiner: raw fluxite → 2 dust");
        // Fonte : voidite brute -> lingot
        var smelt = recipe.apply("voidite_ingot_from_raw_smelting");
        h.assertTrue(Recipes.result(smelt, h.getLevel()).is(NexusItems.VOIDITE_INGOT.get()),
                "raw voidite smelts into an ingot");
        // Hauts paliers : les nouveaux materiaux sont exiges
        h.assertTrue(uses.test("dense_energy_cell", NexusItems.FLUXITE_INGOT.get()),
                "Dense Energy Cell needs Fluxite");
        h.assertTrue(uses.test("crafting_processor_elite", NexusItems.FLUXITE_INGOT.get()),
                "Elite Processor needs Fluxite");
        h.assertTrue(uses.test("advanced_solar_panel", NexusItems.FLUXITE_INGOT.get()),
                "Advanced Solar Panel needs Fluxite");
        h.assertTrue(uses.test("memory_chip_64k", NexusItems.CRISTALITE_SHARD.get()),
                "64K chip needs Cristalite");
        h.assertTrue(uses.test("memory_chip_256k", NexusItems.CRISTALITE_BLOCK.get().asItem()),
                "256K chip needs a Cristalite block");
        h.assertTrue(uses.test("infusing/quantum_crystal", NexusItems.VOIDITE_INGOT.get()),
                "Quantum Crystal needs Voidite");
        h.assertTrue(uses.test("quantum_module", NexusItems.VOIDITE_INGOT.get()),
                "Quantum Module needs Voidite");
        // Infusion : bloc de cristalite + 4 cristaux de nexite = cristalite bourgeonnante
        var budding = (dev.nexus.machine.MachineRecipe) recipe.apply("infusing/budding_cristalite");
        h.assertTrue(budding.result().is(NexusItems.BUDDING_CRISTALITE.get().asItem())
                        && budding.inputs().stream().anyMatch(i ->
                        i.ingredient().test(new net.minecraft.world.item.ItemStack(NexusItems.CRISTALITE_BLOCK.get())))
                        && budding.inputs().stream().anyMatch(i -> i.count() == 4
                        && i.ingredient().test(new net.minecraft.world.item.ItemStack(NexusItems.NEXITE_CRYSTAL.get()))),
                "Infusion: Cristalite block + 4 Nexite crystals = Budding Cristalite "
                        + "(a farm anywhere)");
        // Bas paliers inchanges
        h.assertTrue(!uses.test("energy_cell", NexusItems.FLUXITE_INGOT.get())
                        && !uses.test("memory_chip_16k", NexusItems.CRISTALITE_SHARD.get()),
                "early tiers stay as they were");
        h.succeed();
    }

    /**
     * La grille commune : « Balance » repartit au plus juste chaque
     * type deja present entre ses cases, « Remplir » complete ces
     * cases depuis le reseau sans jamais remplir une case vide.
     */
    @GameTest(template = "empty")
    public static void craftingGridBalancesAndFills(GameTestHelper h) {
        // The drive with a basic cell gives the network storage for the 100 planks inserted below.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.DRIVE.get());
        dev.nexus.blockentity.DriveBlockEntity drive
                = Tests.be(h, new BlockPos(1, 1, 1));
        drive.cells().setStackInSlot(0,
                new net.minecraft.world.item.ItemStack(
                        NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.BASIC).get()));
        var player = h.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        var menu = terminal(h, new BlockPos(2, 1, 1), player);
        var n = network(h, new BlockPos(1, 1, 1));
        n.storage().insert(dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.OAK_PLANKS),
                100L, false);
        var grid = menu.grid();
        // 10 + 3 planches et 5 baguettes dans la grille
        grid.setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 10));
        grid.setItem(1, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 3));
        grid.setItem(4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK, 5));
        // Button 6 is the balance action and button 7 is the fill action, as the assertions that
        // follow each click show.
        menu.clickMenuButton(player, 6);
        // 13 planches reparties au plus juste sur deux cases : 7 + 6 ;
        // les baguettes gardent leurs 5
        h.assertTrue(grid.getItem(0).getCount() == 7 && grid.getItem(1).getCount() == 6
                        && grid.getItem(4).getCount() == 5,
                "balance: 13 planks → 7 + 6, sticks untouched: "
                        + grid.getItem(0).getCount() + "/" + grid.getItem(1).getCount());
        // Remplir : les 100 planches du reseau completent les deux cases
        menu.clickMenuButton(player, 7);
        long left = n.storage().computeInventory().get(
                dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.OAK_PLANKS));
        // Fill tops the first slot up from 7 to 64 (57 planks) and the second from 6 to 49 (43
        // planks). 57 + 43 uses all 100 network planks, which is why the second slot stops short
        // of a full stack and none are left.
        h.assertTrue(grid.getItem(0).getCount() == 64 && grid.getItem(1).getCount() == 49
                        && left == 0L,
                "fill: 57 + 43 planks came from the network: "
                        + grid.getItem(0).getCount() + "/" + grid.getItem(1).getCount()
                        + ", left " + left);
        // Pas de baguettes dans le reseau, et les cases vides restent vides
        h.assertTrue(grid.getItem(4).getCount() == 5 && grid.getItem(2).isEmpty(),
                "no sticks in the network, empty slots stay empty");
        h.succeed();
    }

    /**
     * Le casse-bloc NEXUS filtre sur la grappe de cristalite : un
     * bourgeon encore en croissance reste en place, la grappe
     * complete part en 4 eclats dans le reseau.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void blockBreakerHarvestsOnlyFullCristaliteClusters(GameTestHelper h) {
        var part = worldPart(h, PartType.BLOCK_BREAKER, true);
        // Slot 0 of the filter holds the cluster item, so only full clusters qualify for breaking.
        part.world.filter().container().setItem(0,
                new net.minecraft.world.item.ItemStack(NexusItems.CRISTALITE_CLUSTER.get()));
        // The stone gives the upward-facing bud a block to rest on.
        h.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        // Un bourgeon moyen, encore en croissance
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.MEDIUM_CRISTALITE_BUD.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.AmethystClusterBlock.FACING,
                        net.minecraft.core.Direction.UP));
        // After 40 ticks the breaker has had time to act, so a bud still in place shows that the
        // filter held it back.
        h.runAfterDelay(40L, () -> {
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0))
                            .is(NexusBlocks.MEDIUM_CRISTALITE_BUD.get()),
                    "a bud still growing is left alone");
            // La grappe, enfin a maturite
            h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.CRISTALITE_CLUSTER.get()
                    .defaultBlockState().setValue(
                            net.minecraft.world.level.block.AmethystClusterBlock.FACING,
                            net.minecraft.core.Direction.UP));
        });
        // At 80 ticks the cluster, placed at 40, should have been broken into the network. Both
        // checks fit well inside the 200-tick timeout.
        h.runAfterDelay(80L, () -> {
            long shards = network(h, new BlockPos(1, 1, 0)).storage().computeInventory()
                    .get(dev.nexus.core.storage.ItemKey.of(
                            (net.minecraft.world.level.ItemLike) NexusItems.CRISTALITE_SHARD.get()));
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0)).isAir()
                            && shards == 4L,
                    "the full cluster was harvested into 4 shards: " + shards);
            h.succeed();
        });
    }
}
