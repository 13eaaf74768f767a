package dev.nexus.gametest;

import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.MachineBlock;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class NexusGameTests {

    // ---- machines and processing ----

    /** Plug a Machine Feeder part into a cable next to a furnace: the part runs the machine on crafting jobs. */
    @GameTest(template = "empty", timeoutTicks = 900)
    public static void machineFeederPartRunsFurnace(GameTestHelper h) {
        // Sand + coal to smelt glass, through a Machine Feeder part.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0),
                new ItemStack(Items.SAND, 3), new ItemStack(Items.COAL, 4));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(4, 1, 0), Blocks.FURNACE);

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // EAST is the face toward the furnace at (4,1,0).
        h.assertTrue(cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder part attached");

        var feeder = cable.part(Direction.EAST).feeder;
        // More than 10 auto patterns shows that the part picked up the furnace's smelting recipes,
        // not just a handful.
        h.assertTrue(feeder != null && feeder.autoPatternCount() > 10, "furnace recipes recognised by the part");

        var n = network(h, new BlockPos(2, 1, 0));
        h.assertTrue(n.crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)), "glass craftable through the part");
        var result = n.crafting().submit(ItemKey.of(Items.GLASS), 3L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "glass job starts: " + result);

        h.succeedWhen(() -> {
            // The cast goes through Object so the compiler accepts it whatever static type
            // Tests.be declares.
            AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) (Object) Tests.be(h, new BlockPos(4, 1, 0));
            h.assertTrue(count(store, Items.GLASS) == 3,
                    "3 glass back through the feeder part, has " + count(store, Items.GLASS)
                            + " furnace=" + furnace.getItem(0) + "/" + furnace.getItem(1) + "/" + furnace.getItem(2)
                            + " busy=" + feeder.isBusy() + " machine=" + feeder.hasMachine()
                            + " sand=" + count(store, Items.SAND));
            var cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");

            // Removing the part gives it back as an item and takes its recipes off the network.
            var removed = cable.removePart(Direction.EAST, h.getLevel());
            h.assertTrue(removed.is(NexusItems.MACHINE_FEEDER.get()), "the part comes back as an item");
            h.assertTrue(!network(h, new BlockPos(2, 1, 0)).crafting().craftableKeys().contains(ItemKey.of(Items.GLASS)),
                    "recipes gone with the part");
        });
    }

    // ---- custom machines ----

    private static MachineBlockEntity machine(GameTestHelper h, BlockPos pos, Block block, int energy) {
        h.setBlock(pos, block);
        MachineBlockEntity be = (MachineBlockEntity) Tests.be(h, pos);
        // Energy is set directly so these tests need no generator, except where a test passes 0.
        be.energy().set(energy);
        return be;
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void refinerNeedsPowerAndMakesDust(GameTestHelper h) {
        var unpowered = machine(h, new BlockPos(0, 1, 0), NexusBlocks.REFINER.get(), 0);
        var powered = machine(h, new BlockPos(2, 1, 0), NexusBlocks.REFINER.get(), 20_000);

        // Automation: raw nexite in, useless items refused; output pull-only.
        var rawIn = unpowered.automation.insertItem(0, new ItemStack(NexusItems.RAW_NEXITE.get()), false);
        // insertItem returns what it could not insert, so an empty stack means the whole stack
        // went in.
        h.assertTrue(rawIn.isEmpty(), "raw nexite accepted");
        // The insert is simulated, so the dirt never enters the machine. A non-empty remainder
        // means it was refused.
        h.assertTrue(!powered.automation.insertItem(0, new ItemStack(Items.DIRT), true).isEmpty(), "useless items refused");
        powered.automation.insertItem(0, new ItemStack(NexusItems.RAW_NEXITE.get()), false);

        h.succeedWhen(() -> {
            h.assertTrue(powered.items().getStackInSlot(powered.outputSlot()).is(NexusItems.NEXITE_DUST.get())
                            && powered.items().getStackInSlot(powered.outputSlot()).getCount() == 2,
                    "2 dust from 1 raw nexite");
            // 20_000 - 20 * 160 = 16,800 FE left, which is 160 ticks at 20 FE per tick for one raw
            // nexite. An exact match means the powered refiner ran exactly one operation and drew
            // no power once idle.
            h.assertTrue(powered.energy().getEnergyStored() == 20_000 - 20 * 160, "used 20 FE per tick");
            h.assertTrue(unpowered.items().getStackInSlot(unpowered.outputSlot()).isEmpty(), "no power, no work");
            // This is a real extraction. It runs only after the dust and energy checks have passed
            // this tick.
            h.assertTrue(powered.automation.extractItem(powered.outputSlot(), 64, false).getCount() == 2,
                    "output can be pulled out");
            // Simulated extraction from input slot 0, which holds the raw nexite. An empty result
            // means the automation view refuses to give inputs back.
            h.assertTrue(unpowered.automation.extractItem(0, 64, true).isEmpty(), "inputs cannot be pulled out");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 500)
    public static void chipPressMakesLogicChip(GameTestHelper h) {
        var press = machine(h, new BlockPos(0, 1, 0), NexusBlocks.CHIP_PRESS.get(), 20_000);

        press.automation.insertItem(0, new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 2), false);
        // The insert is simulated and one redstone comes back, so slot 0 refuses it outright.
        h.assertTrue(press.automation.insertItem(0, new ItemStack(Items.REDSTONE), true).getCount() == 1, "slot 0 holds crystals only");
        // The helper tries slots in order, so the redstone skips crystal slot 0 and lands in slot
        // 1.
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(press.automation, new ItemStack(Items.REDSTONE, 2), false);
        h.assertTrue(press.items().getStackInSlot(0).getCount() == 2 && press.items().getStackInSlot(1).is(Items.REDSTONE),
                "different items go to different slots");

        h.succeedWhen(() -> h.assertTrue(press.items().getStackInSlot(press.outputSlot()).is(NexusItems.LOGIC_PROCESSOR.get())
                && press.items().getStackInSlot(press.outputSlot()).getCount() == 2, "2 logic chips pressed"));
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void generatorPowersMachine(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.GENERATOR.get());
        var gen = (GeneratorBlockEntity) Tests.be(h, new BlockPos(0, 1, 0));
        gen.items().insertItem(0, new ItemStack(Items.COAL), false);

        // The refiner starts with 0 FE, so gravel can appear only if the generator next to it
        // supplies power.
        var refiner = machine(h, new BlockPos(1, 1, 0), NexusBlocks.REFINER.get(), 0);
        refiner.automation.insertItem(0, new ItemStack(Items.COBBLESTONE), false);

        h.succeedWhen(() -> {
            h.assertTrue(refiner.items().getStackInSlot(refiner.outputSlot()).is(Items.GRAVEL), "gravel made with generator power");
            h.assertTrue(gen.items().getStackInSlot(0).isEmpty(), "coal burnt");
            // LIT is read when the gravel appears, so the generator must still be burning the coal
            // it took from slot 0.
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 0)).getValue(MachineBlock.LIT), "generator lit while burning");
        });
    }

    // ---- world: ore ----

    @GameTest(template = "empty")
    public static void nexiteOreDropsAndGenerates(GameTestHelper h) {
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.NEXITE_ORE.get());
        var ore = h.getBlockState(new BlockPos(0, 1, 0));
        h.assertTrue(ore.is(BlockTags.MINEABLE_WITH_PICKAXE) && ore.is(BlockTags.NEEDS_STONE_TOOL), "pickaxe, stone tier");

        // getDrops needs the absolute world position, while setBlock and getBlockState take
        // positions relative to the test structure. The iron pickaxe meets the stone-tier
        // requirement checked above.
        java.util.List<ItemStack> drops = Block.getDrops(ore, h.getLevel(), h.absolutePos(new BlockPos(0, 1, 0)),
                null, null, new ItemStack(Items.IRON_PICKAXE));
        h.assertTrue(drops.size() == 1 && drops.get(0).is(NexusItems.RAW_NEXITE.get()), "drops raw nexite: " + drops);

        // The world generation is data-driven: the features and the biome modifiers must have loaded.
        var access = h.getLevel().registryAccess();
        // The placed feature and the biome modifier are both looked up under this same id.
        var id = net.minecraft.resources.Identifier.fromNamespaceAndPath("nexus_systems", "nexite_ore");
        h.assertTrue(access.lookupOrThrow(net.minecraft.core.registries.Registries.PLACED_FEATURE).containsKey(id),
                "placed feature loaded");
        h.assertTrue(access.lookupOrThrow(net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.BIOME_MODIFIERS)
                .containsKey(id), "biome modifier loaded");
        // At least two pressing recipes must load. The chip-press tests depend on them.
        h.assertTrue(dev.nexus.core.Recipes.byType(h.getLevel(),
                dev.nexus.machine.MachineKind.PRESSING.recipeType()).size() >= 2, "press recipes loaded");
        h.succeed();
    }

    // ---- integration: craft a chip through a press on the network ----

    /**
     * The whole loop: a Logic Chip is craftable because a chest on the network holds the
     * materials, a Machine Feeder part teaches the network the press recipes, the generator
     * powers the press, and the processor orchestrates. One job, no player involved.
     */
    @GameTest(template = "empty", timeoutTicks = 900)
    public static void nexusAutocraftsLogicChipWithPress(GameTestHelper h) {
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0),
                new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 2), new ItemStack(Items.REDSTONE, 2));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(4, 1, 0), NexusBlocks.CHIP_PRESS.get());
        h.setBlock(new BlockPos(4, 1, 1), NexusBlocks.GENERATOR.get());
        var gen = (GeneratorBlockEntity) Tests.be(h, new BlockPos(4, 1, 1));
        gen.items().insertItem(0, new ItemStack(Items.COAL), false);

        CableBlockEntity cable = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        // EAST faces the chip press at (4,1,0). The generator at (4,1,1) sits beside the press,
        // not beside the cable.
        h.assertTrue(cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder part attached");
        var feeder = cable.part(Direction.EAST).feeder;
        // Two or more recognised patterns are needed so the network can learn the press recipes,
        // including the logic chip.
        h.assertTrue(feeder.autoPatternCount() >= 2, "press recipes recognised: " + feeder.autoPatternCount());

        var n = network(h, new BlockPos(2, 1, 0));
        ItemKey chip = ItemKey.of(NexusItems.LOGIC_PROCESSOR.get());
        h.assertTrue(n.crafting().craftableKeys().contains(chip), "logic chip craftable through the press");

        // Two chips use up the full stock of 2 crystals and 2 redstone.
        var result = n.crafting().submit(chip, 2L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "chip job starts: " + result);

        h.succeedWhen(() -> {
            MachineBlockEntity press = (MachineBlockEntity) Tests.be(h, new BlockPos(4, 1, 0));
            h.assertTrue(count(store, NexusItems.LOGIC_PROCESSOR.get()) == 2,
                    "2 logic chips back in the network, has " + count(store, NexusItems.LOGIC_PROCESSOR.get())
                            + " press=" + press.items().getStackInSlot(0) + "/" + press.items().getStackInSlot(1)
                            + "/" + press.items().getStackInSlot(2) + " fe=" + press.energy().getEnergyStored());
            // The chest started with exactly 2 crystals and 2 redstone, so a 2-chip job must leave
            // none of either.
            h.assertTrue(count(store, Items.REDSTONE) == 0 && count(store, NexusItems.NEXITE_CRYSTAL.get()) == 0,
                    "inputs used");
            var cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    // ---- the infuser: Nexium and Silicon ----

    @GameTest(template = "empty", timeoutTicks = 600)
    public static void infuserMakesNexiumAndSilicon(GameTestHelper h) {
        var nexium = machine(h, new BlockPos(0, 1, 0), NexusBlocks.INFUSER.get(), 20_000);
        // Inserting through the helper lets each ingredient find its own input slot.
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(nexium.automation, new ItemStack(Items.IRON_INGOT), false);
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(nexium.automation, new ItemStack(NexusItems.NEXITE_DUST.get(), 2), false);

        var silicon = machine(h, new BlockPos(2, 1, 0), NexusBlocks.INFUSER.get(), 20_000);
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(silicon.automation, new ItemStack(Items.RED_SAND, 2), false);
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(silicon.automation, new ItemStack(Items.CHARCOAL), false);

        h.succeedWhen(() -> {
            h.assertTrue(nexium.items().getStackInSlot(nexium.outputSlot()).is(NexusItems.NEXIUM_INGOT.get()),
                    "iron + 2 nexite dust = Nexium Ingot");
            h.assertTrue(silicon.items().getStackInSlot(silicon.outputSlot()).is(NexusItems.SILICON.get()),
                    "2 red sand + charcoal = Silicon");
        });
    }

    // ---- the whole chain from raw materials ----

    /**
     * An order for a Quantum Chip with only raw materials in a chest: the network finds the
     * recipe chain through the infuser and the press, each taught to the network by a Machine
     * Feeder part, and the chest ends up with the chip.
     */
    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void networkCraftsQuantumChipFromRawMaterials(GameTestHelper h) {
        // Each material is stocked in the exact amount the chain needs, because the final check
        // expects every one of them at zero.
        ChestBlockEntity store = chest(h, new BlockPos(0, 1, 0),
                new ItemStack(Items.IRON_INGOT),
                new ItemStack(NexusItems.NEXITE_DUST.get(), 2),
                new ItemStack(Items.SAND, 2),
                new ItemStack(Items.COAL),
                new ItemStack(NexusItems.NEXITE_CRYSTAL.get()),
                new ItemStack(NexusItems.VOIDITE_INGOT.get()));
        chestWithBus(h, new BlockPos(0, 1, 0), Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CRAFTING_PROCESSOR.get());
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.CABLE.get());
        // The z=0 and z=2 cable rows touch only through the processor at (2,1,1). The press at
        // (4,1,2) sits east of the cable at (3,1,2).
        h.setBlock(new BlockPos(2, 1, 2), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 2), NexusBlocks.CABLE.get());
        var infuser = machine(h, new BlockPos(4, 1, 0), NexusBlocks.INFUSER.get(), 20_000);
        var press = machine(h, new BlockPos(4, 1, 2), NexusBlocks.CHIP_PRESS.get(), 20_000);

        CableBlockEntity c1 = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 0));
        CableBlockEntity c2 = (CableBlockEntity) Tests.be(h, new BlockPos(3, 1, 2));
        // Each feeder faces east toward its own machine: the infuser at (4,1,0) and the press at
        // (4,1,2).
        h.assertTrue(c1.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder on the infuser");
        h.assertTrue(c2.addPart(Direction.EAST, PartType.MACHINE_FEEDER), "feeder on the press");

        var n = network(h, new BlockPos(2, 1, 0));
        ItemKey quantumChip = ItemKey.of(NexusItems.QUANTUM_CHIP.get());
        h.assertTrue(n.crafting().craftableKeys().contains(quantumChip),
                "the Quantum Chip is craftable from raw materials");

        CraftingService.SubmitResult result = n.crafting().submit(quantumChip, 1L, null);
        h.assertTrue(result instanceof CraftingService.SubmitResult.Started, "the whole chain starts: " + result);

        h.succeedWhen(() -> {
            h.assertTrue(count(store, NexusItems.QUANTUM_CHIP.get()) == 1,
                    "1 Quantum Chip in the chest, infuser "
                            + infuser.items().getStackInSlot(0) + "/" + infuser.items().getStackInSlot(1)
                            + "/" + infuser.items().getStackInSlot(2)
                            + " press " + press.items().getStackInSlot(0) + "/"
                            + press.items().getStackInSlot(1) + "/" + press.items().getStackInSlot(2));
            for (net.minecraft.world.item.Item used : new net.minecraft.world.item.Item[]{
                    Items.IRON_INGOT, NexusItems.NEXITE_DUST.get(), Items.SAND, Items.COAL,
                    NexusItems.NEXITE_CRYSTAL.get(), NexusItems.VOIDITE_INGOT.get()}) {
                // Any leftover of a stocked raw material fails the test, so over-production or a
                // wrong recipe path shows up here.
                h.assertTrue(count(store, used) == 0, "all raw materials used: " + used);
            }
            var cpu = (CraftingProcessorBlockEntity) Tests.be(h, new BlockPos(2, 1, 1));
            h.assertTrue(cpu.isIdle(), "processor finished");
        });
    }

    // ---- the tablet pages ----

    @GameTest(template = "empty")
    public static void tabletPagesAreConsistent(GameTestHelper h) {
        java.util.Map<String, java.util.Set<String>> ids = new java.util.HashMap<>();
        for (String lang : new String[] {"en_us", "pt_br"}) {
            java.io.InputStream in = NexusGameTests.class
                    .getResourceAsStream("/assets/nexus_systems/tablet/" + lang + ".json");
            // A missing resource fails here, before the parser would receive a null stream.
            h.assertTrue(in != null, "pages for " + lang);
            com.google.gson.JsonObject root = com.google.gson.JsonParser
                    .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // All page ids are collected in a first pass, so a link may point to a page that comes
            // later in the file.
            java.util.Set<String> pages = new java.util.HashSet<>();
            for (com.google.gson.JsonElement p : root.getAsJsonArray("pages")) {
                pages.add(p.getAsJsonObject().get("id").getAsString());
            }
            ids.put(lang, pages);

            for (com.google.gson.JsonElement p : root.getAsJsonArray("pages")) {
                com.google.gson.JsonObject page = p.getAsJsonObject();
                // The whole page is serialised to one string, so tokens are found in any field or
                // block of the page.
                String text = page.toString();

                h.assertTrue(itemExists(page.get("icon").getAsString()),
                        lang + ": icon of " + page.get("id"));

                // Every {item:...} token is a real item.
                java.util.regex.Matcher items = java.util.regex.Pattern
                        .compile("\\{item:([a-z0-9_:]+)\\}").matcher(text);
                while (items.find()) {
                    h.assertTrue(itemExists(items.group(1)),
                            lang + ": unknown item " + items.group(1) + " in " + page.get("id"));
                }
                // Every {link:...} token points to a page that exists.
                java.util.regex.Matcher links = java.util.regex.Pattern
                        .compile("\\{link:([a-z0-9-]+)\\|").matcher(text);
                while (links.find()) {
                    h.assertTrue(pages.contains(links.group(1)),
                            lang + ": broken link " + links.group(1) + " in " + page.get("id"));
                }
                // Every recipe block shows a recipe that exists.
                for (com.google.gson.JsonElement b : page.getAsJsonArray("blocks")) {
                    com.google.gson.JsonObject block = b.getAsJsonObject();
                    // Only blocks of type "recipe" name an item to check. Other block types are
                    // skipped.
                    if (!block.get("t").getAsString().equals("recipe")) continue;
                    String item = block.get("item").getAsString();
                    // Any recipe whose result is the item counts. The block's recipe is matched by
                    // output, not by recipe id.
                    boolean found = dev.nexus.core.Recipes.map(h.getLevel()).values().stream()
                            .anyMatch(r -> dev.nexus.core.Recipes.result(r.value(), h.getLevel())
                                    .is(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                            .getValue(net.minecraft.resources.Identifier.parse(item))));
                    h.assertTrue(found, lang + ": no recipe for " + item);
                }
            }
        }
        // Set equality compares page ids only. Page order, duplicate ids and page content may
        // differ between languages.
        h.assertTrue(ids.get("en_us").equals(ids.get("pt_br")), "both languages have the same pages");
        // The Tablet itself must have a recipe under the mod's "tablet" id, found by id rather
        // than by result.
        h.assertTrue(dev.nexus.core.Recipes.byId(h.getLevel(), dev.nexus.NexusMod.id("tablet"))
                .isPresent(), "the Tablet has a recipe");
        h.succeed();
    }

}
