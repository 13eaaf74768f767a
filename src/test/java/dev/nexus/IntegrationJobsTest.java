package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.items.storage.BasicStorageCellItem;
import com.refinedmods.refinedstorage.common.storage.StorageDiskItem;
import com.refinedmods.refinedstorage.common.storage.StorageHost;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.client.NexusClientConfig;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.client.screen.GridScreen;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.integration.ae2.Ae2Compat;
import dev.nexus.item.WirelessSlot;
import dev.nexus.machine.MachineKind;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.part.FacadeItem;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import mcp.mobius.waila.plugin.WthitHost;
import mekanism.common.item.ItemQIODrive;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.library.JeiHost;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import snownee.jade.impl.JadeHost;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * One test a job of the other mods' integrations (shared/JOBS.md J30-J35): each host's part done as the host
 * does it (JEI/Jade/WTHIT plugin loading, an optional mod loaded in ModList with its items registered).
 */
class IntegrationJobsTest {
    @Test
    void j30Jei() {
        Hosted.elsewhere(0.5, () -> {
            Minecraft mc = Minecraft.getInstance();
            JeiHost jei = JeiHost.load();
            assertEquals(MachineKind.values().length, jei.categories.size());
            for (var category : jei.categories) {
                var type = category.getRecipeType();
                assertFalse(jei.recipes(type).isEmpty(), "recipes of " + type.getUid());
                assertEquals(1, jei.catalysts.get(type).size(), "the machine of " + type.getUid());
            }
            assertEquals(Blocks.STONE_BRICKS, jei.subtypeData(FacadeItem.of(Blocks.STONE_BRICKS, 1)));
            assertTrue(jei.ghostHandlers.containsKey(NexusScreen.class));
            // A terminal on a network holding a blank facade and stone bricks, on the crafting tab.
            BlockPos at = Hosted.player().blockPosition().offset(0, 3, -3);
            Network network = terminal(at);
            network.storage().insert(ItemKey.of(NexusItems.BLANK_FACADE.get()), 1, false);
            network.storage().insert(ItemKey.of(Items.STONE_BRICKS), 1, false);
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
            assertNull(jei.transfer(mc.player.containerMenu, RecipeTypes.CRAFTING, recipe, view, mc.player, false,
                    true), "JEI's transfer button");
            Hosted.ticks(1);
            TerminalMenu menu = (TerminalMenu) Hosted.player().containerMenu;
            assertTrue(menu.grid().getItem(0).is(NexusItems.BLANK_FACADE.get())
                    && menu.grid().getItem(1).is(Items.STONE_BRICKS), "the grid holds the recipe");
            assertEquals(Blocks.STONE_BRICKS, FacadeItem.blockOf(menu.slots.get(TerminalMenu.RESULT_SLOT).getItem()));
            assertTrue(network.storage().computeInventory().isEmpty(), "both came out of the network");
            mc.player.closeContainer();
            Hosted.player().level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            Hosted.player().level().setBlockAndUpdate(at.below(), Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j31JadeAndWthit() throws Exception {
        ServerLevel level = Hosted.server().overworld();
        BlockPos at = new BlockPos(100, 64, 4000);
        drive(level, at, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        List<String> jade = JadeHost.load().tooltip(level, at).stream().map(Component::getString).toList();
        assertEquals(List.of("Energy: 0 / 10K FE", "Cells: 1 / 10"), jade);
        assertEquals(jade, WthitHost.load(true).tooltip(level, at).stream().map(Component::getString).toList());
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void j32Ae2() {
        loaded("ae2", () -> {
            item("ae2:item_storage_cell_1k", () -> new BasicStorageCellItem(new Item.Properties(), 8192, 63, false));
            item("ae2:fluid_storage_cell_1k", () -> new BasicStorageCellItem(new Item.Properties(), 8192, 18, true));
            Hosted.gameTests("ae2CellsWorkInTheNexusDrive");
            // The router's AE2 link shows the Nexus network it stands on to the AE2 grid.
            ServerLevel level = Hosted.server().overworld();
            BlockPos at = new BlockPos(200, 64, 4000);
            Network network = drive(level, at, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
            network.storage().insert(ItemKey.of(Items.EMERALD), 7, false);
            level.setBlockAndUpdate(at.east(), NexusBlocks.ROUTER_CONTROLLER.get().defaultBlockState());
            Hosted.ticks(5);
            var router = (RouterControllerBlockEntity) level.getBlockEntity(at.east());
            assertEquals(7, Ae2Compat.ae2Amount(router, new ItemStack(Items.EMERALD)));
            level.setBlockAndUpdate(at.east(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j33RefinedStorage() {
        loaded("refinedstorage", () -> {
            ServerLevel level = Hosted.server().overworld();
            BlockPos at = new BlockPos(300, 64, 4000);
            ItemStack disk = new ItemStack(new StorageDiskItem(new Item.Properties(), StorageHost.ITEM, 1000));
            Network network = drive(level, at, disk);
            assertEquals(1000, network.storage().insert(ItemKey.of(Items.IRON_INGOT), 1500, false), "the disk's 1000");
            // The contents live in the level's RS storage: the disk brings them to another Drive.
            disk = ((DriveBlockEntity) level.getBlockEntity(at)).cells().extractItem(0, 1, false);
            assertEquals(0, network.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)));
            Network other = drive(level, at.south(2), disk);
            assertEquals(1000, other.storage().computeInventory().get(ItemKey.of(Items.IRON_INGOT)));
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at.south(2), Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j34Mekanism() {
        loaded("mekanism", () -> {
            item("mekanism:qio_drive_base", () -> new ItemQIODrive(new Item.Properties(), 16_000, 128));
            Hosted.gameTests("mekanismQioDrivesWorkInTheDrive");
            // A Mekanism Energized Smelter behind a machine feeder: its smelting recipes become the network's.
            Identifier id = Identifier.fromNamespaceAndPath("mekanism", "energized_smelter");
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
            }
            ServerLevel level = Hosted.server().overworld();
            BlockPos at = new BlockPos(400, 64, 4000);
            level.setBlockAndUpdate(at, NexusBlocks.CABLE.get().defaultBlockState());
            CableBlockEntity cable = (CableBlockEntity) level.getBlockEntity(at);
            cable.addPart(Direction.EAST, PartType.MACHINE_FEEDER);
            level.setBlockAndUpdate(at.east(), BuiltInRegistries.BLOCK.getValue(id).defaultBlockState());
            Hosted.ticks(1);
            MachineFeederLogic feeder = cable.part(Direction.EAST).feeder;
            assertTrue(feeder.autoPatternCount() > 10, "smelting recipes recognised: " + feeder.autoPatternCount());
            assertTrue(NetworkManager.find(level, at).crafting().craftableKeys().contains(ItemKey.of(Items.IRON_INGOT)),
                    "iron ingots craftable through the smelter");
            level.setBlockAndUpdate(at.east(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    @Test
    void j35Curios() {
        loaded("curios", () -> Hosted.elsewhere(500.5, () -> {
            ServerPlayer player = Hosted.player();
            Minecraft mc = Minecraft.getInstance();
            BlockPos at = player.blockPosition().offset(0, 0, 3);
            drive(player.level(), at, ItemStack.EMPTY);
            ItemStack terminal = new ItemStack(NexusItems.WIRELESS_TERMINAL.get());
            terminal.set(NexusComponents.LINK.get(), GlobalPos.of(player.level().dimension(), at));
            var curios = CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios();
            assertTrue(curios.insertItem(0, terminal, false).isEmpty(), "the terminal is worn in the curio slot");
            try {
                assertEquals(WirelessSlot.CURIOS, WirelessSlot.find(player));
                // The open-terminal key opens the worn terminal's network.
                mc.input("key C");
                Hosted.ticks(1);
                assertInstanceOf(GridScreen.class, mc.screen);
                assertTrue(((TerminalMenu) player.containerMenu).isWireless());
            } finally {
                curios.extractItem(0, 1, false);
                player.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            }
        }));
    }

    /** Runs the body with the mod loaded in ModList, then takes it out again. */
    private static void loaded(String mod, Runnable body) {
        Hosted.server();
        ModList.get().add(new ModContainer(mod, mod));
        try {
            body.run();
        } finally {
            ModList.get().remove(mod);
        }
    }

    /** Registers an item of the loaded mod (the mod's own part), once a run. */
    private static void item(String id, Supplier<Item> item) {
        if (!BuiltInRegistries.ITEM.containsKey(Identifier.parse(id))) {
            Registry.register(BuiltInRegistries.ITEM, Identifier.parse(id), item.get());
        }
    }

    /** A Drive at the position with the cell (if any) in its first slot; its network. */
    private static Network drive(net.minecraft.world.level.Level level, BlockPos at, ItemStack cell) {
        level.setBlockAndUpdate(at, NexusBlocks.DRIVE.get().defaultBlockState());
        if (!cell.isEmpty()) ((DriveBlockEntity) level.getBlockEntity(at)).cells().setStackInSlot(0, cell);
        Hosted.ticks(1);
        return NetworkManager.find(level, at);
    }

    /** A Drive with a basic cell under a cable whose terminal panel faces north; its network. */
    private static Network terminal(BlockPos at) {
        ServerLevel level = Hosted.player().level();
        level.setBlockAndUpdate(at, NexusBlocks.CABLE.get().defaultBlockState());
        ((CableBlockEntity) level.getBlockEntity(at)).addPart(Direction.NORTH, PartType.TERMINAL_PANEL);
        return drive(level, at.below(), new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
    }
}
