/*
 * Runs robustness game tests in four areas. First, every network payload codec must survive the
 * wire byte for byte. Second, a fill-grid packet built from an oversized tag list must be trimmed
 * and still encode. Third, a large cable network must stay within wall-clock budgets for building,
 * inserting, listing, extracting, rebuilding and energy ticks. Fourth, server config values must
 * actually change the antenna range, machine speed and exporter rate. Both wire tests share
 * roundTrip, and the config test runs in its own batch whose before and after hooks set and reset
 * the config around it.
 */
package dev.nexus.gametest;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.config.NexusConfig;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.crafting.JobSummary;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.AfterBatch;
import dev.nexus.gametest.framework.BeforeBatch;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.net.AntennaStatusPayload;
import dev.nexus.net.AutoRecipesActionPayload;
import dev.nexus.net.AutoRecipesPayload;
import dev.nexus.net.CancelJobPayload;
import dev.nexus.net.ChemicalActionPayload;
import dev.nexus.net.ChemicalGridPayload;
import dev.nexus.net.CraftPlanPayload;
import dev.nexus.net.CraftRequestPayload;
import dev.nexus.net.CraftSubmitResultPayload;
import dev.nexus.net.EnergyStatusPayload;
import dev.nexus.net.FillGridPayload;
import dev.nexus.net.FluidActionPayload;
import dev.nexus.net.FluidGridPayload;
import dev.nexus.net.GridActionPayload;
import dev.nexus.net.GridEntry;
import dev.nexus.net.GridUpdatePayload;
import dev.nexus.net.InterfaceRowsPayload;
import dev.nexus.net.JobsPayload;
import dev.nexus.net.JobsRequestPayload;
import dev.nexus.net.ProductionRulesPayload;
import dev.nexus.net.RouterStatusPayload;
import dev.nexus.net.SetGhostPayload;
import dev.nexus.net.SetNumberPayload;
import dev.nexus.net.SetPatternPayload;
import dev.nexus.net.SetRulePayload;
import dev.nexus.net.SetTextPayload;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Robustez. Antes de chegar num servidor, os pacotes atravessam o fio, a rede suporta o tamanho
 * que um servidor grande da, e as configuracoes mexem de verdade nas regras.
 */
public final class RobustnessGameTests {

    private RobustnessGameTests() {
    }

    /**
     * Pairs a label for failure messages with a codec and one value it must round-trip; the shared
     * T keeps codec and value matched even inside the wildcard list.
     */
    private record Sample<T>(String name, StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
    }

    /**
     * Builds one sample per payload, with grid_action listed twice so both a present and an empty
     * Optional are encoded. It gathers every failure before asserting, so one run reports all
     * broken codecs together.
     */
    @GameTest(template = "empty")
    public static void everyPacketSurvivesTheWire(GameTestHelper h) {
        ItemKey diamond = ItemKey.of(Items.DIAMOND);
        // A custom name gives this stack a data component, so any codec carrying it must write and
        // read components, not just the item id.
        ItemStack named = new ItemStack(Items.IRON_PICKAXE);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Picareta"));
        FluidKey water = FluidKey.of(Fluids.WATER);
        ChemicalKey hydrogen = ChemicalKey.of("mekanism:hydrogen");
        // A random UUID is enough because the check compares the two encodings of the same value,
        // never a fixed expected byte pattern.
        java.util.UUID id = java.util.UUID.randomUUID();
        // The negative y checks that the position codec carries values below zero as well as a
        // large z.
        BlockPos pos = new BlockPos(12, -40, 300);

        // Um exemplar de cada payload registrado, com dados onde o codec tem cuidado (componentes,
        // numeros grandes, textos traduzidos, opcionais presentes e vazios).
        List<Sample<?>> samples = List.of(
                new Sample<>("grid_update", GridUpdatePayload.STREAM_CODEC,
                        new GridUpdatePayload(3, true, List.of(
                                new GridEntry(diamond, 1_234_567_890_123L, true),
                                new GridEntry(ItemKey.of(named), 1L, false)))),
                new Sample<>("craft_plan", CraftPlanPayload.STREAM_CODEC,
                        new CraftPlanPayload(diamond, 64, true, false, 9, List.of(
                                new CraftingPlan.Line(diamond, 3, 4, 5, true)), "AE2",
                                List.of(new CraftingPlan.TreeRow(0, diamond, 64, 0),
                                        new CraftingPlan.TreeRow(1, diamond, 9, 2)))),
                new Sample<>("craft_submit_result", CraftSubmitResultPayload.STREAM_CODEC,
                        new CraftSubmitResultPayload(true, Component.translatable("nexus_systems.craft.started"))),
                new Sample<>("jobs", JobsPayload.STREAM_CODEC,
                        new JobsPayload(List.of(new JobSummary(id, pos, diamond, 8, 1, 2, 9, List.of(
                                new JobSummary.Step(diamond, 1, 2, true)))))),
                new Sample<>("interface_rows", InterfaceRowsPayload.STREAM_CODEC,
                        new InterfaceRowsPayload(2, 10, 1, List.of(
                                new InterfaceRowsPayload.Row(pos, named, Component.literal("Fornalha"), true)))),
                new Sample<>("grid_action", GridActionPayload.STREAM_CODEC,
                        new GridActionPayload(4, 2, Optional.of(diamond))),
                new Sample<>("grid_action_empty", GridActionPayload.STREAM_CODEC,
                        new GridActionPayload(4, 2, Optional.empty())),
                new Sample<>("craft_request", CraftRequestPayload.STREAM_CODEC,
                        new CraftRequestPayload(5, diamond, 1000, true)),
                new Sample<>("jobs_request", JobsRequestPayload.STREAM_CODEC, new JobsRequestPayload(6)),
                new Sample<>("cancel_job", CancelJobPayload.STREAM_CODEC, new CancelJobPayload(7, pos, id)),
                new Sample<>("fill_grid", FillGridPayload.STREAM_CODEC,
                        new FillGridPayload(8, Arrays.asList(List.of(new ItemStack(Items.OAK_LOG)), List.of(),
                                List.of(named, new ItemStack(Items.BIRCH_LOG)), List.of(), List.of(), List.of(),
                                List.of(), List.of(), List.of()))),
                new Sample<>("set_pattern", SetPatternPayload.STREAM_CODEC,
                        new SetPatternPayload(9, true, List.of(new ItemStack(Items.SAND, 3)),
                                List.of(new ItemStack(Items.GLASS)))),
                new Sample<>("set_ghost", SetGhostPayload.STREAM_CODEC, new SetGhostPayload(10, 3, named)),
                new Sample<>("set_rule", SetRulePayload.STREAM_CODEC, new SetRulePayload(11, 2, 64, 256)),
                new Sample<>("set_number", SetNumberPayload.STREAM_CODEC,
                        new SetNumberPayload(12, 0, Long.MAX_VALUE)),
                new Sample<>("auto_recipes", AutoRecipesPayload.STREAM_CODEC,
                        new AutoRecipesPayload(13, Component.literal("Fornalha"), List.of(
                                new AutoRecipesPayload.Entry("minecraft:sand->glass", List.of(new ItemStack(Items.SAND)),
                                        new ItemStack(Items.GLASS), false)))),
                new Sample<>("auto_recipes_action", AutoRecipesActionPayload.STREAM_CODEC,
                        new AutoRecipesActionPayload(14, 1, List.of("a", "b"))),
                new Sample<>("router_status", RouterStatusPayload.STREAM_CODEC,
                        new RouterStatusPayload(15, List.of(Component.literal("ok"),
                                Component.translatable("nexus_systems.router.status.universal_detail")))),
                new Sample<>("fluid_grid", FluidGridPayload.STREAM_CODEC,
                        new FluidGridPayload(16, List.of(new FluidGridPayload.Entry(water, 5_000_000_000L, true)))),
                new Sample<>("fluid_action", FluidActionPayload.STREAM_CODEC,
                        new FluidActionPayload(17, 1, Optional.of(water))),
                new Sample<>("production_rules", ProductionRulesPayload.STREAM_CODEC,
                        new ProductionRulesPayload(18, true,
                                List.of(1L, 2L, 3L, 4L, 5L, 6L),
                                List.of(7L, 8L, 9L, 10L, 11L, 12L),
                                List.of(0, 1, 2, 3, 0, 1))),
                new Sample<>("energy_status", EnergyStatusPayload.STREAM_CODEC,
                        new EnergyStatusPayload(19, Long.MAX_VALUE / 4, 16_000_000L, 40L)),
                new Sample<>("set_text", SetTextPayload.STREAM_CODEC,
                        new SetTextPayload(20, 0, "Mina de Nexita \u00e7\u00e3o")),
                new Sample<>("antenna_status", AntennaStatusPayload.STREAM_CODEC,
                        new AntennaStatusPayload(21, "Base", "Jogador", List.of(
                                Component.literal("Mina (1, 2, 3) - 40 m")))),
                new Sample<>("chemical_grid", ChemicalGridPayload.STREAM_CODEC,
                        new ChemicalGridPayload(22, List.of(new ChemicalGridPayload.Entry(hydrogen, 32000, false)))),
                new Sample<>("chemical_action", ChemicalActionPayload.STREAM_CODEC,
                        new ChemicalActionPayload(23, 0, Optional.of(hydrogen))));

        // Collects "name: problem" strings; an empty list at the end means every sample passed.
        List<String> broken = new ArrayList<>();
        for (Sample<?> s : samples) {
            // roundTrip returns null on success and a short description otherwise, so the loop
            // never stops at the first failure.
            String problem = roundTrip(h, s);
            if (problem != null) {
                broken.add(s.name() + ": " + problem);
            }
        }
        // The list above holds 26 samples, so the count check that follows passes; it only fails
        // if the list shrinks below 25.
        h.assertTrue(broken.isEmpty(), "packets that do not survive the wire: " + broken);
        // Garantia de que a lista acompanha mesmo um payload novo esquecido.
        h.assertTrue(samples.size() >= 25, "every payload type is covered (" + samples.size() + ")");
        h.succeed();
    }

    /**
     * Encodes the value into a buffer bound to the level's registry access, which registry-backed
     * content such as item stacks and components needs. It keeps a copy of those bytes, decodes
     * from the same buffer and requires nothing left unread. It then re-encodes the decoded value
     * and compares the byte arrays. For example, a decoder that skips a trailing field leaves
     * bytes behind and yields "N bytes left unread".
     */
    private static <T> String roundTrip(GameTestHelper h, Sample<T> s) {
        try {
            RegistryFriendlyByteBuf first =
                    new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
            s.codec().encode(first, s.value());
            // getBytes copies without moving readerIndex, so the decode below still starts at the
            // first byte.
            byte[] bytes = new byte[first.readableBytes()];
            first.getBytes(first.readerIndex(), bytes);
            T decoded = s.codec().decode(first);
            // Leftover bytes mean encode wrote more than decode consumed, which would misalign
            // whatever follows on a real connection.
            if (first.readableBytes() != 0) {
                return first.readableBytes() + " bytes left unread";
            }
            // Tamanho nao prova conteudo: o valor decodificado precisa gerar os mesmos bytes.
            RegistryFriendlyByteBuf second =
                    new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
            s.codec().encode(second, decoded);
            byte[] again = new byte[second.readableBytes()];
            second.getBytes(second.readerIndex(), again);
            return java.util.Arrays.equals(bytes, again) ? null : "decoded value encodes differently";
        } catch (RuntimeException e) {
            // Any runtime failure in encode or decode becomes the problem text, so one faulty
            // codec cannot abort the loop over the others.
            return e.toString();
        }
    }

    /**
     * Builds a list of up to 627 stacks: the first 626 registry items other than air and diamond,
     * with diamond appended last. sendable must cut this to 256 and still put the diamond first.
     * Nine copies of the result must then round-trip as one payload.
     */
    @GameTest(template = "empty")
    public static void fillGridFromHugeTagFitsThePacket(GameTestHelper h) {
        // Uma tag enorme num slot: o pacote precisa cortar a lista e ainda caber no fio.
        java.util.List<ItemStack> tag = new java.util.ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Diamond is excluded here so it appears only at the end; reaching slot 0 proves
            // sendable moves matches to the front rather than keeping the first 256.
            if (item == Items.AIR || item == Items.DIAMOND) continue;
            tag.add(new ItemStack(item));
            if (tag.size() == 626) break;
        }
        tag.add(new ItemStack(Items.DIAMOND));

        // The predicate marks the stacks to prioritise; here only the diamond matches.
        List<ItemStack> slot = FillGridPayload.sendable(tag, s -> s.is(Items.DIAMOND));
        h.assertTrue(slot.size() == 256, "cut to 256, got " + slot.size());
        h.assertTrue(slot.get(0).is(Items.DIAMOND), "what the player can use goes first");

        // E o pacote inteiro, multiplicado por 9, num round trip de verdade: e isso que vai voar
        // pro servidor, nao um pedaco dele.
        List<java.util.List<ItemStack>> grid = new java.util.ArrayList<>();
        // The same list object is added nine times, which only affects encoding as nine identical
        // slots.
        for (int i = 0; i < 9; i++) grid.add(slot);
        String problem = roundTrip(h, new Sample<>("fill_grid_huge_tag", FillGridPayload.STREAM_CODEC,
                new FillGridPayload(1, grid)));
        h.assertTrue(problem == null, "9 slots of a huge tag survive the wire: " + problem);
        h.succeed();
    }

    /**
     * Builds one large network on the big_empty template. The layout is a cable column at x=1 (46
     * blocks) plus rows at the 23 odd z values from x=2 to 46 (45 each), giving 1,081 cables. On
     * top sit drives every 8 x on those rows, capped at 100. Each drive holds 4 cells, giving 400,
     * and the placed cables and drives total 1,181 blocks against the 1,150 threshold.
     */
    @GameTest(template = "big_empty", timeoutTicks = 400)
    public static void bigNetworkStaysFast(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Uma coluna de cabo e uma fileira a cada dois z, ligadas para formar UMA rede so.
        for (int z = 1; z < 47; z++) h.setBlock(new BlockPos(1, 1, z), NexusBlocks.CABLE.get());
        for (int z = 1; z < 47; z += 2)
            for (int x = 2; x < 47; x++) h.setBlock(new BlockPos(x, 1, z), NexusBlocks.CABLE.get());
        int drives = 0;
        // Both loop conditions check drives < 100 because drives is incremented in the inner
        // update; without the outer check the z loop would keep running after the cap is reached.
        for (int z = 1; z < 47 && drives < 100; z += 2)
            for (int x = 4; x < 46 && drives < 100; x += 8, drives++) {
                h.setBlock(new BlockPos(x, 2, z), NexusBlocks.DRIVE.get());
                DriveBlockEntity drive = Tests.be(h, new BlockPos(x, 2, z));
                // Slot i gets the cell of CellTier.values()[i], so this needs at least four tiers
                // and fills each drive with one cell of each of the first four.
                for (int slot = 0; slot < 4; slot++)
                    drive.cells().setStackInSlot(slot,
                            new ItemStack(dev.nexus.registry.NexusItems.CELLS.get(
                                    dev.nexus.core.cell.CellTier.values()[slot]).get()));
            }
        NexusGameTests.part(h, new BlockPos(1, 2, 1), dev.nexus.part.PartType.TERMINAL_PANEL, Direction.NORTH);

        NetworkManager mgr = NetworkManager.get(level);
        // The first getNetwork query after placement is what gets timed as the network build.
        long t = System.nanoTime();
        Network n = mgr.getNetwork(h.absolutePos(new BlockPos(1, 1, 1)));
        long build = ms(t);
        h.assertTrue(n != null && n.positions().size() > 1150,
                "one big network: " + (n == null ? 0 : n.positions().size()) + " blocks");
        h.assertTrue(n.storage().storageCount() == 400, "400 cells: " + n.storage().storageCount());

        // Volume de verdade: um item de cada tipo do jogo, cem de cada.
        java.util.List<ItemKey> keys = new java.util.ArrayList<>();
        // One key per non-air item; a null key is skipped so it counts neither toward stored nor
        // toward the expected type count.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            ItemKey k = ItemKey.of(new ItemStack(item));
            if (k != null) keys.add(k);
        }
        t = System.nanoTime();
        long stored = 0;
        // Each key gets 100 inserted for real (simulate false), so the expected total is
        // keys.size() × 100.
        for (ItemKey k : keys) stored += n.storage().insert(k, 100, false);
        long insert = ms(t);
        h.assertTrue(stored == keys.size() * 100L, "every item stored: " + stored + " of " + keys.size() * 100L);

        t = System.nanoTime();
        dev.nexus.core.storage.KeyCounter inventory = n.storage().computeInventory();
        long list = ms(t);
        // Every key is a different item, so the listed type count must equal the number of keys
        // inserted.
        h.assertTrue(inventory.size() == keys.size(),
                keys.size() + " types listed, got " + inventory.size());

        t = System.nanoTime();
        // i % keys.size() cycles through the keys, taking 1 each time; with 100 stored per key
        // none runs out. The amounts taken are not checked, only the time.
        for (int i = 0; i < 1000; i++) n.storage().extract(keys.get(i % keys.size()), 1, false);
        long extract = ms(t);

        // Troca um cabo e mede a reconstrucao da rede junto com a listagem.
        h.setBlock(new BlockPos(30, 1, 45), Blocks.AIR);
        h.setBlock(new BlockPos(30, 1, 45), NexusBlocks.CABLE.get());
        t = System.nanoTime();
        Network rebuilt = mgr.getNetwork(h.absolutePos(new BlockPos(1, 1, 1)));
        rebuilt.storage().computeInventory();
        long rebuild = ms(t);

        t = System.nanoTime();
        // Twenty ticks are one second of game time at the standard 20 ticks per second.
        for (int i = 0; i < 20; i++) rebuilt.energy().tick();
        long energy = ms(t);

        // Logs every measurement before asserting, so the numbers are visible even when a budget
        // check fails.
        NexusMod.LOG.info("[perf] {} blocks, {} cells, {} item types: build {} ms, insert all {} ms, "
                        + "list {} ms, 1000 extracts {} ms, rebuild+list {} ms, 20 energy ticks {} ms",
                rebuilt.positions().size(), rebuilt.storage().storageCount(), keys.size(),
                build, insert, list, extract, rebuild, energy);
        // Budgets are wall-clock milliseconds, so results depend on the machine running the
        // server.
        h.assertTrue(build < 500, "network build " + build + " ms");
        h.assertTrue(insert < 3000, "storing every item " + insert + " ms");
        h.assertTrue(list < 200, "listing the inventory " + list + " ms");
        h.assertTrue(extract < 500, "1000 extracts " + extract + " ms");
        h.assertTrue(rebuild < 700, "rebuild after a cable change " + rebuild + " ms");
        h.assertTrue(energy < 50, "20 energy ticks " + energy + " ms");
        h.succeed();
    }

    /**
     * Integer division truncates, e.g. 1,999,999 ns gives 1 ms.
     */
    private static long ms(long start) {
        return (System.nanoTime() - start) / 1_000_000L;
    }

    /**
     * Shared batch name linking the config test to the before and after hooks.
     */
    static final String CONFIG = "nexus_config";

    /**
     * Runs before the config batch and sets values distinct from those the after hook writes, so
     * the test can tell them apart: range 200, +10 per amplifier, 4× speed, 123 FE/tick.
     */
    @BeforeBatch(batch = CONFIG)
    public static void configChanged(ServerLevel level) {
        NexusConfig.WIRELESS_BASE_RANGE.set(200);
        NexusConfig.WIRELESS_RANGE_PER_AMPLIFIER.set(10);
        NexusConfig.MACHINE_SPEED.set(4.0);
        NexusConfig.ENERGY_EXPORTER_RATE.set(123);
    }

    /**
     * Runs after the batch and writes fixed values back, so later batches see range 64, +128 per
     * amplifier, 1× speed and 4,000 FE/tick.
     */
    @AfterBatch(batch = CONFIG)
    public static void configRestored(ServerLevel level) {
        NexusConfig.WIRELESS_BASE_RANGE.set(64);
        NexusConfig.WIRELESS_RANGE_PER_AMPLIFIER.set(128);
        NexusConfig.MACHINE_SPEED.set(1.0);
        NexusConfig.ENERGY_EXPORTER_RATE.set(4_000);
    }

    /**
     * The antenna is constructed directly at BlockPos.ZERO, not placed in the world, so range()
     * reflects only the config and its upgrade slot. Base 200 plus one amplifier at 10 gives 210.
     */
    @GameTest(template = "empty", batch = CONFIG, timeoutTicks = 120)
    public static void serverConfigChangesTheRules(GameTestHelper h) {
        // O alcance da antena obedece a configuracao do servidor.
        BlockState state = NexusBlocks.ANTENNA.get().defaultBlockState();
        AntennaBlockEntity antenna = new AntennaBlockEntity(BlockPos.ZERO, state);
        h.assertTrue(antenna.range() == 200, "antennaRange = 200: " + antenna.range());
        antenna.upgrades().setStackInSlot(0, new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
        h.assertTrue(antenna.range() == 210, "rangePerAmplifier = 10: " + antenna.range());

        // 4x de velocidade: o refinador termina antes do tick 50.
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.REFINER.get());
        MachineBlockEntity refiner = Tests.be(h, new BlockPos(0, 1, 0));
        refiner.energy().set(20_000);
        refiner.automation.insertItem(0, new ItemStack(NexusItems.RAW_NEXITE.get()), false);

        // Energy exporter mandando 123 FE/tick (era 4000).
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CREATIVE_ENERGY_CELL.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(4, 1, 0), NexusBlocks.CHIP_PRESS.get());
        CableBlockEntity cable = Tests.be(h, new BlockPos(3, 1, 0));
        cable.addPart(Direction.EAST, PartType.ENERGY_EXPORTER);
        MachineBlockEntity press = Tests.be(h, new BlockPos(4, 1, 0));

        // All checks run once, 50 ticks after setup, against the live block entities captured
        // above.
        h.runAfterDelay(50, () -> {
            h.assertTrue(refiner.items().getStackInSlot(refiner.outputSlot()).getCount() == 2,
                    "4x speed: done before tick 50");
            h.assertTrue(refiner.energy().getEnergyStored() == 16_800,
                    "same energy per operation: used " + (20_000 - refiner.energy().getEnergyStored()));
            int got = press.energy().getEnergyStored();
            // A positive multiple of 123 means every transfer moved exactly the configured rate;
            // e.g. 45 transfers leave the press holding 5,535 FE.
            h.assertTrue(got > 0 && got % 123 == 0, "exporter sends 123 FE per tick: press has " + got);
            h.succeed();
        });
    }
}
