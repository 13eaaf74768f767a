/*
 * Checks the mod's links to other mods on the shared host from Hosted: the recipe viewer, block
 * tooltips, AE2, Refined Storage, Mekanism and Curios. Each test either runs named registered game
 * tests through Hosted.gameTests or builds a small setup of its own, inside Hosted.elsewhere at
 * its own x (0.5, 200.5, 400.5, 450.5, 500.5) or at a fixed spot at z 4000, so the setups never
 * overlap. Setups are driven by ticks and by client input strings, and every block placed is set
 * back to air at the end because the world persists across tests. The terminal helper, a cable
 * with a terminal panel over a Drive, is shared by the JEI and Mekanism tests.
 */
package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.refinedmods.refinedstorage.common.storage.StorageDiskItem;
import com.refinedmods.refinedstorage.common.storage.StorageHost;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.client.JobToast;
import dev.nexus.client.NexusClientConfig;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.client.screen.GridScreen;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.transfer.Caps;
import dev.nexus.item.WirelessSlot;
import dev.nexus.machine.MachineKind;
import dev.nexus.menu.RouterMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.part.FacadeItem;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.ArrayList;
import java.util.List;
import mcp.mobius.waila.plugin.WthitHost;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.library.JeiHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import snownee.jade.impl.JadeHost;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * One test a job of the other mods' integrations (shared/JOBS.md J30-J35), on a host started with those mods present
 * (mod/pom.xml's other-mods test run); JEI's, Jade's and WTHIT's plugin loading done as their hosts do it.
 */
class IntegrationJobsTest {
    @Test
    void j30Jei() {
        Hosted.elsewhere(0.5, () -> {
            Minecraft mc = Minecraft.getInstance();
            JeiHost jei = JeiHost.load();
            // One category per machine kind, so a new MachineKind needs its own JEI category.
            assertEquals(MachineKind.values().length, jei.categories.size());
            for (var category : jei.categories) {
                var type = category.getRecipeType();
                assertFalse(jei.recipes(type).isEmpty(), "recipes of " + type.getUid());
                // Exactly one catalyst per category: the machine that runs its recipes.
                assertEquals(1, jei.catalysts.get(type).size(), "the machine of " + type.getUid());
            }
            // A facade's subtype is its disguise block, so facades of different blocks show as
            // separate entries.
            assertEquals(Blocks.STONE_BRICKS, jei.subtypeData(FacadeItem.of(Blocks.STONE_BRICKS, 1)));
            assertTrue(jei.ghostHandlers.containsKey(NexusScreen.class));
            // A terminal on a network holding a blank facade and stone bricks, on the crafting tab.
            BlockPos at = Hosted.player().blockPosition().offset(0, 3, -3);
            Network network = terminal(at);
            network.storage().insert(ItemKey.of(NexusItems.BLANK_FACADE.get()), 1, false);
            network.storage().insert(ItemKey.of(Items.STONE_BRICKS), 1, false);
            // Read before switchTab and written back after it, so the client config keeps the tab
            // it had before this test.
            String tab = NexusClientConfig.get(NexusClientConfig.TAB);
            mc.input(Hosted.use(at, Direction.NORTH));
            Hosted.ticks(1);
            ((GridScreen<?>) mc.screen).switchTab(TerminalTab.CRAFTING);
            NexusClientConfig.set(NexusClientConfig.TAB, tab);
            // JEI's transfer button on the first facade example (blank facade + stone bricks).
            var recipe = jei.recipes(RecipeTypes.CRAFTING).get(0);
            List<List<ItemStack>> inputs = new ArrayList<>();
            inputs.add(List.of(new ItemStack(NexusItems.BLANK_FACADE.get())));
            inputs.add(List.of(new ItemStack(Items.STONE_BRICKS)));
            while (inputs.size() < 9) inputs.add(List.of());
            var view = JeiHost.slots(inputs, List.of(FacadeItem.of(Blocks.STONE_BRICKS, 1)));
            // A null result means JEI reports no error for the transfer.
            assertNull(jei.transfer(mc.player.containerMenu, RecipeTypes.CRAFTING, recipe, view, mc.player, false,
                    true), "JEI's transfer button");
            // One tick so the server has moved the items before its menu is read.
            Hosted.ticks(1);
            TerminalMenu menu = (TerminalMenu) Hosted.player().containerMenu;
            assertTrue(menu.grid().getItem(0).is(NexusItems.BLANK_FACADE.get())
                    && menu.grid().getItem(1).is(Items.STONE_BRICKS), "the grid holds the recipe");
            assertEquals(Blocks.STONE_BRICKS, FacadeItem.blockOf(menu.slots.get(TerminalMenu.RESULT_SLOT).getItem()));
            // Each item was stored once, so an empty network means both went into the grid.
            assertTrue(network.storage().computeInventory().isEmpty(), "both came out of the network");
            mc.player.closeContainer();
            // Removes the cable, then the Drive below it.
            Hosted.player().level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            Hosted.player().level().setBlockAndUpdate(at.below(), Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j31JadeAndWthit() throws Exception {
        ServerLevel level = Hosted.server().overworld();
        BlockPos at = new BlockPos(100, 64, 4000);
        // A basic cell in an unpowered Drive gives the two lines checked below.
        Hosted.drive(level, at, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        List<String> jade = JadeHost.load().tooltip(level, at).stream().map(Component::getString).toList();
        // Exact text: 0 of 10K FE stored and 1 cell in 10 slots, so any change in wording or
        // capacity breaks it.
        assertEquals(List.of("Energy: 0 / 10K FE", "Cells: 1 / 10"), jade);
        // WTHIT must give the same lines as Jade, in the same order.
        assertEquals(jade, WthitHost.load(true).tooltip(level, at).stream().map(Component::getString).toList());
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void j32Ae2() {
        Hosted.gameTests("ae2CellsWorkInTheNexusDrive", "routerLinksNexusAndAe2");
        // The router's status screen, with AE2's drive (a cell of iron in it) and energy cell beside it, reads AE2's grid.
        Hosted.elsewhere(200.5, () -> {
            ServerLevel level = Hosted.player().level();
            Minecraft mc = Minecraft.getInstance();
            BlockPos at = Hosted.player().blockPosition().offset(0, 3, -3);
            // A Nexus Drive is used only to fill the AE2 1k cell with 30 iron through the
            // network's storage; the cell is then taken out, iron and all.
            Network filling = Hosted.drive(level, at, new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse("ae2:item_storage_cell_1k"))));
            filling.storage().insert(ItemKey.of(Items.IRON_INGOT), 30, false);
            // Slot 0 is emptied, so the Drive at at no longer holds the cell.
            ItemStack cell = ((DriveBlockEntity) level.getBlockEntity(at)).cells().extractItem(0, 1, false);
            Block ae2Drive = BuiltInRegistries.BLOCK.getValue(Identifier.parse("ae2:drive"));
            Block energyCell = BuiltInRegistries.BLOCK.getValue(Identifier.parse("ae2:creative_energy_cell"));
            // A row along +x: router, AE2 drive, creative energy cell, each touching the next.
            level.setBlockAndUpdate(at.east(), NexusBlocks.ROUTER_CONTROLLER.get().defaultBlockState());
            level.setBlockAndUpdate(at.east(2), ae2Drive.defaultBlockState());
            level.setBlockAndUpdate(at.east(3), energyCell.defaultBlockState());
            // insertItem returns what did not fit, so empty means the drive took the cell; no side
            // is given.
            assertTrue(Caps.items(level, at.east(2), null).insertItem(0, cell, false).isEmpty(), "the cell in AE2's drive");
            Hosted.ticks(2);
            mc.input(Hosted.use(at.east(), Direction.NORTH));
            Hosted.ticks(1);
            // The status lines are read from the client's open menu.
            List<String> lines = ((RouterMenu) ((MenuAccess<?>) mc.screen).getMenu()).lines().stream()
                    .map(Component::getString).toList();
            // The 1 type is the iron in the cell.
            assertTrue(lines.contains("Linked to an AE2 grid: 2 nodes, 1 types"), "the router's status: " + lines);
            mc.player.closeContainer();
            // i from 0 to 3 clears the Drive and the three blocks east of it.
            for (int i = 0; i <= 3; i++) level.setBlockAndUpdate(at.east(i), Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j33RefinedStorage() {
        ServerLevel level = Hosted.server().overworld();
        BlockPos at = new BlockPos(300, 64, 4000);
        // The disk is made from a new StorageDiskItem rather than from a registered item.
        ItemStack disk = new ItemStack(new StorageDiskItem(new Item.Properties(), StorageHost.ITEM, 1000));
        Network network = Hosted.drive(level, at, disk);
        // insert returns what was taken: 1500 offered, 1000 stored, 500 refused.
        assertEquals(1000, network.storage().insert(ItemKey.of(Items.IRON_INGOT), 1500, false), "the disk's 1000");
        // The contents live in the level's RS storage: the disk brings them to another Drive.
        disk = ((DriveBlockEntity) level.getBlockEntity(at)).cells().extractItem(0, 1, false);
        // 0 once the disk is out, which shows the iron was held by the disk, not by the Drive.
        assertEquals(0, network.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)));
        // A second Drive two blocks south gets the same disk.
        Network other = Hosted.drive(level, at.south(2), disk);
        assertEquals(1000, other.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)));
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(at.south(2), Blocks.AIR.defaultBlockState());
    }

    @Test
    void j34Mekanism() {
        Hosted.gameTests("mekanismQioDrivesWorkInTheDrive", "mekanismMachinesRecognisedWhenInstalled",
                "fluidConnectorUsesMekanismTank", "liquidGeneratorTakesOtherModsFuels");
        // orElseThrow fails if the tag does not exist; the check then asks that it is not empty.
        assertFalse(BuiltInRegistries.FLUID.get(TagKey.create(Registries.FLUID, Identifier.parse("c:ethene")))
                .orElseThrow().size() == 0, "Mekanism's ethene is in c:ethene, so the test above burnt it");
        // A machine feeder on the enrichment chamber: an order for 6 quartz runs 3 of 10 shards through it.
        Hosted.elsewhere(450.5, () -> {
            ServerLevel level = Hosted.player().level();
            // Three blocks south (+z) at the player's height; the processor goes one further south
            // and the cable to the east.
            BlockPos at = Hosted.player().blockPosition().offset(0, 0, 3);
            level.setBlockAndUpdate(at.south(), NexusBlocks.CRAFTING_PROCESSOR.get().defaultBlockState());
            level.setBlockAndUpdate(at.east(), NexusBlocks.CABLE.get().defaultBlockState());
            ((CableBlockEntity) level.getBlockEntity(at.east())).addPart(Direction.EAST, PartType.MACHINE_FEEDER);
            level.setBlockAndUpdate(at.east(2), mekanism("enrichment_chamber"));
            // The Drive is placed last, touching both the processor and the cable, so its network
            // forms with both beside it.
            Network network = Hosted.drive(level, at, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
            ((DriveBlockEntity) level.getBlockEntity(at)).cells()
                    .setStackInSlot(1, new ItemStack(NexusItems.CHEMICAL_CELLS.get(CellTier.BASIC).get()));
            // Ten shards: the order uses 3, so 10 - 3 = 7 remain.
            network.storage().insert(ItemKey.of(Items.AMETHYST_SHARD), 10, false);
            Hosted.ticks(1);
            // Cleared so the first toast after the order is the notice of its completion.
            Minecraft.getInstance().getToastManager().clear();
            // Started is the accepted-job result; any other SubmitResult fails here.
            assertInstanceOf(CraftingService.SubmitResult.Started.class,
                    network.crafting().submit(ItemKey.of(Items.QUARTZ), 6, Hosted.player().getUUID()));
            // At most 30 rounds of 10 ticks, 300 in all, ending as soon as 6 quartz are stored.
            for (int i = 0; i < 30 && network.storage().computeInventory().get(ItemKey.of(Items.QUARTZ)) < 6; i++) {
                Hosted.ticks(10);
            }
            assertEquals(6, network.storage().computeInventory().get(ItemKey.of(Items.QUARTZ)));
            assertEquals(7, network.storage().computeInventory().get(ItemKey.of(Items.AMETHYST_SHARD)));
            assertInstanceOf(JobToast.class, Minecraft.getInstance().getToastManager().toasts().get(0), "the order-done notice");
            // On the chemical injection chamber, whose recipe uses sulfuric acid per tick, the feeder keeps the acid
            // stocked: with none in the network, coal (which converts to 100) while the tank is under 200; then acid.
            level.setBlockAndUpdate(at.east(2), mekanism("chemical_injection_chamber"));
            // Three coal at 100 acid each: two bring the tank from 0 to 200, so one stays, as
            // checked below.
            network.storage().insert(ItemKey.of(Items.COAL), 3, false);
            Hosted.ticks(60);
            ChemicalKey acid = ChemicalKey.of("mekanism:sulfuric_acid");
            // The chamber's west side faces the feeder's cable; get() fails if no chemical handler
            // is there.
            var tank = ChemicalBridge.block(level, at.east(2), Direction.WEST, () -> true, () -> { }).get();
            ChemicalCounter inside = new ChemicalCounter();
            tank.collect(inside);
            assertEquals(200, inside.get(acid));
            assertEquals(1, network.storage().computeInventory().get(ItemKey.of(Items.COAL)));
            // With 5000 in the network the feeder draws acid instead of coal: 200 + 1000 = 1200
            // after ten ticks.
            network.chemicals().insert(acid, 5000, false);
            Hosted.ticks(10);
            inside = new ChemicalCounter();
            tank.collect(inside);
            assertEquals(1200, inside.get(acid), "topped up by 1000 from the network");
            // Clears the processor, the Drive, the cable and the chamber.
            for (BlockPos p : List.of(at.south(), at, at.east(), at.east(2))) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        });
        // A chemical storage bus on Mekanism's chemical tank: the terminal's chemical tab shows the tank's hydrogen
        // and fills the tank item held on the cursor.
        Hosted.elsewhere(400.5, () -> {
            ServerLevel level = Hosted.player().level();
            Minecraft mc = Minecraft.getInstance();
            BlockPos at = Hosted.player().blockPosition().offset(0, 3, -3);
            Block tank = BuiltInRegistries.BLOCK.getValue(Identifier.parse("mekanism:basic_chemical_tank"));
            level.setBlockAndUpdate(at.east(), tank.defaultBlockState());
            ChemicalKey hydrogen = ChemicalKey.of("mekanism:hydrogen");
            // The hydrogen goes into the tank block before the network is built, so the connector
            // finds it already there.
            ChemicalBridge.block(level, at.east(), Direction.WEST, () -> true, () -> { }).get()
                    .insert(hydrogen, 10_000, false);
            Network network = terminal(at);
            ((CableBlockEntity) level.getBlockEntity(at)).addPart(Direction.EAST, PartType.CHEMICAL_CONNECTOR);
            Hosted.ticks(1);
            String tab = NexusClientConfig.get(NexusClientConfig.TAB);
            mc.input(Hosted.use(at, Direction.NORTH));
            Hosted.ticks(1);
            GridScreen<?> screen = (GridScreen<?>) mc.screen;
            screen.switchTab(TerminalTab.CHEMICALS);
            NexusClientConfig.set(NexusClientConfig.TAB, tab);
            Hosted.ticks(1);
            // The client menu's list, which is what the screen shows.
            var shown = screen.getMenu().chemicals();
            assertEquals(1, shown.size(), "one chemical in the tab: " + shown);
            assertEquals(hydrogen, shown.get(0).key());
            assertEquals(10_000, shown.get(0).amount());
            // Set on the server menu; the next tick sends it to the client before the click.
            Hosted.player().containerMenu.setCarried(new ItemStack(tank.asItem()));
            Hosted.ticks(1);
            // 17 right and 28 down from the screen's top-left corner, aimed at the hydrogen entry.
            mc.input("click " + (screen.getGuiLeft() + 17) + " " + (screen.getGuiTop() + 28));
            Hosted.ticks(1);
            ItemStack carried = Hosted.player().containerMenu.getCarried();
            // keysIn lists the chemicals the carried tank item holds.
            assertEquals(List.of(hydrogen), ChemicalBridge.keysIn(carried), "the tank item took the hydrogen");
            // The network sees the tank only through the connector, so 0 means the Mekanism tank
            // gave up all 10,000.
            assertEquals(0, network.chemicals().computeInventory().get(hydrogen), "out of the Mekanism tank");
            // The filled tank item is taken off the cursor so it is not left with the player.
            Hosted.player().containerMenu.setCarried(ItemStack.EMPTY);
            mc.player.closeContainer();
            // Clears the tank, the cable and the Drive below it.
            for (BlockPos p : List.of(at.east(), at, at.below())) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        });
    }

    @Test
    void j35Curios() {
        Hosted.elsewhere(500.5, () -> {
            ServerPlayer player = Hosted.player();
            Minecraft mc = Minecraft.getInstance();
            BlockPos at = player.blockPosition().offset(0, 0, 3);
            Hosted.drive(player.level(), at, ItemStack.EMPTY);
            ItemStack terminal = new ItemStack(NexusItems.WIRELESS_TERMINAL.get());
            // Links the terminal to the Drive's dimension and position.
            terminal.set(NexusComponents.LINK.get(), GlobalPos.of(player.level().dimension(), at));
            var curios = CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios();
            // insertItem returns what did not fit; empty means the curio slot took the terminal.
            assertTrue(curios.insertItem(0, terminal, false).isEmpty(), "the terminal is worn in the curio slot");
            try {
                assertEquals(WirelessSlot.CURIOS, WirelessSlot.find(player));
                // The open-terminal key opens the worn terminal's network.
                mc.input("key C");
                Hosted.ticks(1);
                assertInstanceOf(GridScreen.class, mc.screen);
                // The open terminal menu is the wireless kind.
                assertTrue(((TerminalMenu) player.containerMenu).isWireless());
            } finally {
                // In finally, so the terminal is taken off and the Drive removed even after a
                // failed assertion.
                curios.extractItem(0, 1, false);
                player.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            }
        });
    }

    private static BlockState mekanism(String block) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("mekanism", block)).defaultBlockState();
    }

    /** A Drive with a basic cell under a cable whose terminal panel faces north; its network. */
    private static Network terminal(BlockPos at) {
        ServerLevel level = Hosted.player().level();
        level.setBlockAndUpdate(at, NexusBlocks.CABLE.get().defaultBlockState());
        ((CableBlockEntity) level.getBlockEntity(at)).addPart(Direction.NORTH, PartType.TERMINAL_PANEL);
        // The cable is placed before the Drive below it, so the tick inside Hosted.drive sees
        // both.
        return Hosted.drive(level, at.below(), new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
    }
}
