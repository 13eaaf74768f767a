/*
 * Exercises the mod's client side on a running host game: tests place blocks or parts near the
 * hosted player, drive the client through Minecraft.input strings and clicks, advance time with
 * Hosted.ticks, and check screens, menus, config values, registrations and crafting jobs. World
 * edits, config values and system properties are put back, and started orders are waited out, so
 * one test leaves nothing that changes another's result.
 */
package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nexus.block.CableBlock;
import dev.nexus.block.CableColor;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.client.JobToast;
import dev.nexus.client.NexusClientConfig;
import dev.nexus.client.dev.DevShowcase;
import dev.nexus.client.model.CableBlockStateModel;
import dev.nexus.client.render.CableScreenRenderer;
import dev.nexus.client.screen.CraftAmountScreen;
import dev.nexus.client.screen.CraftPlanScreen;
import dev.nexus.client.screen.GridScreen;
import dev.nexus.client.tablet.TabletBook;
import dev.nexus.client.tablet.TabletScreen;
import dev.nexus.config.NexusConfig;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.net.JobFinishedPayload;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

/** One test a client job of the mod (shared/JOBS.md J24-J29), on the host's client as the player uses it. */
class ClientJobsTest {
    /**
     * Opens every menu the mod registers and requires the set of menu ids seen to equal the set
     * registered: block entities that provide a menu, cable parts with a menu, and the basic cell
     * used from the hand.
     */
    @Test
    void j24Screens() {
        Hosted.elsewhere(1000.5, () -> {
            ServerPlayer player = Hosted.player();
            ServerLevel level = player.level();
            BlockPos at = player.blockPosition().offset(0, 3, -3);
            // A set, so a menu type reached from several blocks or parts counts once.
            Set<Object> opened = new HashSet<>();
            for (Block block : BuiltInRegistries.BLOCK) {
                if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(NexusMod.MOD_ID)) continue;
                level.setBlockAndUpdate(at, block.defaultBlockState());
                // Only block entities that are a MenuProvider are used, through the input string
                // Hosted.use builds for the block's UP face.
                if (level.getBlockEntity(at) instanceof MenuProvider) opened.add(openScreen(Hosted.use(at, Direction.UP)));
            }
            for (PartType type : PartType.values()) {
                // Air first, then cable: setting the same cable state over the previous cable
                // would keep the old block entity and its earlier part, so this forces a fresh
                // one.
                level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(at, NexusBlocks.CABLE.get().defaultBlockState());
                CableBlockEntity cable = (CableBlockEntity) level.getBlockEntity(at);
                cable.addPart(Direction.NORTH, type);
                // Parts without a menu are skipped; a menu part is used on the north face, where
                // it was added.
                if (cable.part(Direction.NORTH).menu() != null) opened.add(openScreen(Hosted.use(at, Direction.NORTH)));
            }
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
            // With the block cleared, useitem uses the held basic cell, which must open a menu of
            // its own.
            opened.add(openScreen("useitem"));
            Set<Object> all = new HashSet<>();
            for (var id : BuiltInRegistries.MENU.keySet()) {
                if (id.getNamespace().equals(NexusMod.MOD_ID)) all.add(id);
            }
            // 21 matches the holders in NexusMenus; comparing TreeSets prints both sides sorted
            // when they differ.
            assertEquals(21, all.size());
            assertEquals(new TreeSet<>(all), new TreeSet<>(opened));
        });
    }

    /**
     * The tablet item and the /nexus manual command both open the front page, and G over an item
     * in a container screen opens that item's page, going back to the container on Escape.
     */
    @Test
    void j25TabletManual() {
        Hosted.elsewhere(1100.5, () -> {
            ServerPlayer player = Hosted.player();
            Minecraft mc = Minecraft.getInstance();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexusItems.TABLET.get()));
            mc.input("useitem");
            Hosted.ticks(1);
            assertEquals(TabletBook.home(), page(mc.screen), "the tablet item opens the manual's front page");
            mc.input("key ESCAPE");
            assertNull(mc.screen);
            Hosted.command("/nexus manual");
            assertEquals(TabletBook.home(), page(mc.screen), "/nexus manual opens the same front page");
            mc.input("key ESCAPE");
            // The look-up key over an item in a container screen opens that item's page.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexusItems.WRENCH.get()));
            BlockPos at = player.blockPosition().offset(0, 3, -3);
            player.level().setBlockAndUpdate(at, NexusBlocks.DRIVE.get().defaultBlockState());
            mc.input(Hosted.use(at, Direction.UP));
            Hosted.ticks(1);
            AbstractContainerScreen<?> drive = (AbstractContainerScreen<?>) mc.screen;
            Slot wrench = drive.getMenu().slots.stream().filter(s -> s.getItem().is(NexusItems.WRENCH.get()))
                    .findFirst().orElseThrow();
            // Slot x and y are relative to the screen's left and top, and +8 puts the mouse in the
            // middle of the 16-pixel slot.
            mc.input("mouse " + (drive.getGuiLeft() + wrench.x + 8) + " " + (drive.getGuiTop() + wrench.y + 8));
            mc.input("key G");
            // Checking non-null first keeps the equality below from passing on two nulls.
            assertNotNull(TabletBook.pageFor(NexusItems.WRENCH.get()));
            assertEquals(TabletBook.pageFor(NexusItems.WRENCH.get()), page(mc.screen));
            mc.input("key ESCAPE");
            assertEquals(drive, mc.screen, "closing the tablet returns to the screen it was opened over");
            mc.player.closeContainer();
            player.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
    }

    /**
     * A finished-job notice for 16 chests shows as a JobToast when ORDER_TOAST is on, and as a
     * chat line with the count when it is off.
     */
    @Test
    void j26JobFinishedNotice() {
        ServerPlayer player = Hosted.player();
        Minecraft mc = Minecraft.getInstance();
        boolean toast = NexusClientConfig.get(NexusClientConfig.ORDER_TOAST);
        List<Toast> toasts = mc.getToastManager().toasts();
        List<Component> chat = mc.gui.getChat().messages();
        int toastsBefore = toasts.size();
        int chatBefore = chat.size();
        NexusClientConfig.set(NexusClientConfig.ORDER_TOAST, true);
        PacketDistributor.sendToPlayer(player, new JobFinishedPayload(new ItemStack(Items.CHEST), 16, true));
        Hosted.ticks(1);
        assertEquals(toastsBefore + 1, toasts.size());
        // Removing the toast brings the list back to toastsBefore, which the second half checks
        // against.
        assertInstanceOf(JobToast.class, toasts.remove(toasts.size() - 1));
        assertEquals(chatBefore, chat.size(), "a toast and no chat line");
        NexusClientConfig.set(NexusClientConfig.ORDER_TOAST, false);
        PacketDistributor.sendToPlayer(player, new JobFinishedPayload(new ItemStack(Items.CHEST), 16, true));
        Hosted.ticks(1);
        // The setting is put back before the assertions, so a failing check still leaves the
        // config as it was.
        NexusClientConfig.set(NexusClientConfig.ORDER_TOAST, toast);
        assertEquals(toastsBefore, toasts.size());
        assertEquals(chatBefore + 1, chat.size(), "a chat line with the toast setting off");
        assertTrue(chat.get(chat.size() - 1).getString().contains("16"), chat.get(chat.size() - 1).getString());
    }

    /**
     * Server half: the machine speed config scales energy per tick; client half: the terminal tab,
     * sort and size settings are read, written by the screen and reloaded from the TOML file.
     */
    @Test
    void j27Configs() throws IOException {
        Hosted.server();
        // Server: the machine speed set is the one the machines run at.
        double speed = NexusConfig.machineSpeed();
        NexusConfig.MACHINE_SPEED.set(1.0);
        // The base is measured, not hard-coded: if a machine uses 10 per tick at speed 1.0, it
        // must report 20 at 2.0.
        int perTick = MachineBlockEntity.energyPerTick();
        NexusConfig.MACHINE_SPEED.set(2.0);
        assertEquals(2.0, NexusConfig.machineSpeed());
        assertEquals(2 * perTick, MachineBlockEntity.energyPerTick());
        NexusConfig.MACHINE_SPEED.set(speed);
        // Client: a terminal opens on the tab the config names, and switching tabs writes it back.
        Hosted.elsewhere(1200.5, () -> {
            ServerPlayer player = Hosted.player();
            Minecraft mc = Minecraft.getInstance();
            String tab = NexusClientConfig.get(NexusClientConfig.TAB);
            // Set before the terminal opens, which is what makes PATTERNS the starting tab checked
            // below.
            NexusClientConfig.set(NexusClientConfig.TAB, TerminalTab.PATTERNS.name());
            BlockPos at = player.blockPosition().offset(0, 3, -3);
            player.level().setBlockAndUpdate(at, NexusBlocks.CABLE.get().defaultBlockState());
            ((CableBlockEntity) player.level().getBlockEntity(at)).addPart(Direction.NORTH, PartType.TERMINAL_PANEL);
            mc.input(Hosted.use(at, Direction.NORTH));
            Hosted.ticks(1);
            GridScreen<?> terminal = (GridScreen<?>) mc.screen;
            assertEquals(TerminalTab.PATTERNS, terminal.getMenu().tab());
            // The server player's containerMenu is checked too, so the tab choice must reach the
            // server's menu.
            assertEquals(TerminalTab.PATTERNS, ((GridMenu) player.containerMenu).tab(), "the server menu follows");
            terminal.switchTab(TerminalTab.CRAFTING);
            assertEquals(TerminalTab.CRAFTING.name(), NexusClientConfig.get(NexusClientConfig.TAB));
            // The sort and size buttons (amount to mod, large to full).
            mc.input("click " + (terminal.getGuiLeft() - 12) + " " + (terminal.getGuiTop() + 18));
            // These two clicks are what leave sort = MOD and size = FULL in the file read below.
            mc.input("click " + (terminal.getGuiLeft() - 12) + " " + (terminal.getGuiTop() + 90));
            NexusClientConfig.set(NexusClientConfig.TAB, tab);
            mc.player.closeContainer();
            player.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        });
        // They are in the client config file, which a start reads back (here with the sort edited in it).
        Path file = Path.of("run", "config", "nexus_systems-client.toml");
        String toml = Files.readString(file);
        assertTrue(toml.contains("sort = \"MOD\"") && toml.contains("size = \"FULL\""), toml);
        // Editing only the sort line and reloading shows the values come from the file: sort
        // becomes NAME while size keeps FULL.
        Files.writeString(file, toml.replace("sort = \"MOD\"", "sort = \"NAME\""));
        Host.loadConfigs(false);
        assertEquals(NexusClientConfig.Sort.NAME, NexusClientConfig.get(NexusClientConfig.SORT));
        assertEquals(NexusClientConfig.Size.FULL, NexusClientConfig.get(NexusClientConfig.SIZE));
        NexusClientConfig.set(NexusClientConfig.SORT, NexusClientConfig.SORT.getDefault());
        NexusClientConfig.set(NexusClientConfig.SIZE, NexusClientConfig.SIZE.getDefault());
    }

    /**
     * Checks client registrations: the cable's block-state model, the standalone part models, the
     * cable tint, an item tint source, an item model type and the cable block entity renderer.
     */
    @Test
    void j28ModelsAndRenderers() {
        Hosted.server();
        Minecraft mc = Minecraft.getInstance();
        BlockState red = NexusBlocks.CABLE.get().defaultBlockState().setValue(CableBlock.COLOR, CableColor.RED);
        assertInstanceOf(CableBlockStateModel.class, mc.getModelManager().getBlockStateModelSet().get(red));
        long screens = Arrays.stream(PartType.values()).filter(PartType::isScreen).count();
        // One model per face for every part type plus a second per face for screen parts: with 10
        // types of which 3 are screens, 6 * (10 + 3) = 78 names in the mod namespace.
        assertEquals(6 * (PartType.values().length + screens), ModelEvent.RegisterStandalone.MODELS.keySet().stream()
                .filter(k -> k.getName().startsWith(NexusMod.MOD_ID)).count(), "a part model per part type and face");
        // Tint index 7 must give the red colour with the alpha byte forced to opaque.
        assertEquals(0xFF000000 | CableColor.RED.rgb(), mc.getBlockColors().getTintSource(red, 7).color(red));
        assertTrue(RegisterColorHandlersEvent.ItemTintSources.TYPES.containsKey(NexusMod.id("cable_stripe")));
        assertTrue(ItemModels.ID_MAPPER.containsKey(NexusMod.id("carried")));
        var renderer = EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS
                .get(NexusBlockEntities.CABLE.get());
        // create must return a CableScreenRenderer for a context made by hand from the client font
        // and a new ItemModelResolver.
        assertInstanceOf(CableScreenRenderer.class,
                renderer.create(new BlockEntityRendererProvider.Context(mc.font, new ItemModelResolver())));
    }

    /**
     * Starts the showcase tour through the system property as at game start, waits for its
     * screenshots, then waits for the orders it placed to finish.
     */
    @Test
    void j29DevShowcase() {
        Hosted.elsewhere(2000.5, () -> {
            // The tour starts as in the game, from the title screen with the property set; leaving the world takes
            // the client back there, and the tour's world is the host's one world, where the player was.
            System.setProperty("nexus.devShowcase", "true");
            DevShowcase.enableIfRequested();
            Host.leaveWorld();
            int shots = Screenshot.taken().size();
            // At most 6000 ticks, ending as soon as the last expected shot,
            // nexus_42_tablet_tools.png, has been taken.
            for (int i = 0; i < 6000 && !Screenshot.taken().contains("nexus_42_tablet_tools.png"); i++) Hosted.ticks(1);
            System.clearProperty("nexus.devShowcase");
            List<String> taken = Screenshot.taken().subList(shots, Screenshot.taken().size());
            // Only shots taken after the remembered size count; the first must be the crafting
            // terminal, the rest need only be present.
            assertEquals("nexus_1_crafting_terminal.png", taken.get(0));
            assertTrue(taken.containsAll(List.of("nexus_3_craft_plan.png", "nexus_6_drive.png", "nexus_40_tablet.png",
                    "nexus_42_tablet_tools.png")), taken.toString());
            // Lets the orders the tour placed finish, so none completes during a later test.
            BlockPos terminal = Hosted.player().blockPosition().offset(-1, 0, 4);
            Network tour = NetworkManager.find(Hosted.player().level(), terminal);
            // null matches orders of any item; waiting stops at 6000 ticks or once no order of 64
            // is left.
            for (int i = 0; i < 6000 && running(tour, null, 64); i++) Hosted.ticks(1);
            assertFalse(running(tour, null, 64), "the tour's orders of 64 complete");
        });
    }

    /**
     * A craft request from the amount screen reaches the server's terminal menu, which plans and,
     * after Start, runs an order for one chest until it completes.
     */
    @Test
    void craftRequestReachesTheTerminalMenu() {
        Hosted.elsewhere(-1999.5, () -> {
            ServerPlayer player = Hosted.player();
            Minecraft mc = Minecraft.getInstance();
            Hosted.command("/nexus demo");
            BlockPos terminal = player.blockPosition().offset(-1, 0, 4);
            mc.input(Hosted.use(terminal, Direction.NORTH));
            Hosted.ticks(1);
            ((GridScreen<?>) mc.screen).openCraftAmount(ItemKey.of(Items.CHEST));
            assertInstanceOf(CraftAmountScreen.class, mc.screen);
            mc.input("key ENTER");
            Hosted.ticks(1);
            CraftPlanScreen plan = assertInstanceOf(CraftPlanScreen.class, mc.screen);
            // Start (bottom right of the 300x206 plan panel) is active only once the requested plan has arrived.
            mc.click((plan.width - 300) / 2 + 257, (plan.height - 206) / 2 + 192, 0);
            Hosted.ticks(1);
            assertInstanceOf(GridScreen.class, mc.screen, "the started craft returns to the terminal");
            Network network = NetworkManager.find(player.level(), terminal);
            assertTrue(running(network, ItemKey.of(Items.CHEST), 1), "the order for one chest runs");
            // Up to 600 ticks for the chest to be crafted; the loop ends early once no such order
            // remains.
            for (int i = 0; i < 600 && running(network, ItemKey.of(Items.CHEST), 1); i++) Hosted.ticks(1);
            assertFalse(running(network, ItemKey.of(Items.CHEST), 1), "and completes");
        });
    }

    /** Whether the network runs an order of that amount (of that item, or of any when null). */
    private static boolean running(Network network, ItemKey target, long amount) {
        // Matches the exact amount, and the item only when target is non-null: running(tour, null,
        // 64) is true while any order of 64 of any item is listed.
        return network.crafting().jobSummaries().stream()
                .anyMatch(j -> j.amount() == amount && (target == null || j.target().equals(target)));
    }

    /** Runs the input, checks the open menu got its screen on the client, closes it; the menu's type. */
    private static Object openScreen(String input) {
        Minecraft mc = Minecraft.getInstance();
        // Sends the input and waits one tick so the server can open the menu and the client its
        // screen.
        mc.input(input);
        Hosted.ticks(1);
        // The server player's menu is the reference; the client screen must show a menu of the
        // same type and container id.
        AbstractContainerMenu menu = Hosted.player().containerMenu;
        assertNotNull(menu.getType(), "no menu opened by " + input);
        // Matching containerId rules out an older screen of the same type still being shown.
        assertTrue(mc.screen instanceof MenuAccess<?> s && s.getMenu().getType() == menu.getType()
                && s.getMenu().containerId == menu.containerId, menu.getType() + " has no screen: " + mc.screen);
        mc.player.closeContainer();
        return BuiltInRegistries.MENU.getKey(menu.getType());
    }

    /** The page an open tablet shows. */
    private static TabletBook.Page page(Object screen) {
        try {
            // page is a private field of TabletScreen, so reflection reads it; assertInstanceOf
            // fails first if another screen is open.
            var field = TabletScreen.class.getDeclaredField("page");
            field.setAccessible(true);
            return (TabletBook.Page) field.get(assertInstanceOf(TabletScreen.class, screen));
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the test fails instead of declaring
            // a checked exception.
            throw new AssertionError(e);
        }
    }
}
