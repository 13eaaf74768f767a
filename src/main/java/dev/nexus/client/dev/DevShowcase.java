/*
 * Runs a scripted tour from the client tick event: it creates a fresh flat creative world, builds
 * a demo network around the player, opens block, part and item screens one after another, and
 * saves a PNG of each view. The static step field picks the switch case to run, and the static
 * wait field holds back the next case for a set number of ticks. Most cases do their work and then
 * name the step that follows, so case labels are jump targets, not the run order. World changes
 * run on the integrated server through server(), which finds the player by UUID, while screen and
 * camera changes happen directly on the client. Positions come from the base block recorded once
 * the world has loaded, and the run ends by stopping the client.
 */
package dev.nexus.client.dev;

import dev.nexus.NexusMod;
import dev.nexus.block.SwitchCableBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.client.NexusClientConfig;
import dev.nexus.client.screen.CraftAmountScreen;
import dev.nexus.client.screen.CraftPlanScreen;
import dev.nexus.client.screen.CraftingStatusScreen;
import dev.nexus.client.screen.GridScreen;
import dev.nexus.client.screen.PatternProviderScreen;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.dev.DemoBuilder;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.net.CraftRequestPayload;
import dev.nexus.part.FacadeItem;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Dev-only routine (property {@code nexus.devShowcase=true}): creates a new
 * creative flat world, builds the demo scene on the integrated server, and walks
 * through the GUIs taking screenshots into the game directory, advancing across
 * ticks so each screen renders before capture.
 */
public final class DevShowcase {
    /**
     * All state is static, so the private constructor keeps the class from being instantiated.
     */
    private DevShowcase() {}

    /**
     * Case label the next unwaited tick will run; it starts at 0, which waits for the title
     * screen. It ends at 99, which matches no case, so later ticks do nothing.
     */
    private static int step;
    /**
     * Number of ticks to skip before the next case runs. Each skipped tick only decrements it, so
     * wait = 40 set on tick T makes the next case run on tick T + 41.
     */
    private static int wait;
    /**
     * Anchor block for every offset in the tour, taken from the player's position in step 1. It
     * stays null until then.
     */
    private static BlockPos base;
    /**
     * Grid screen captured in step 4, used as the parent passed to the craft plan and crafting
     * status screens that replace it.
     */
    private static Screen terminal;

    /**
     * Registers the tick handler only when the JVM is started with the system property set to
     * true. Without it, the class has no effect.
     */
    public static void enableIfRequested() {
        // Boolean.getBoolean reads a system property and returns true only when its value is
        // "true", ignoring case. An absent property yields false.
        if (!Boolean.getBoolean("nexus.devShowcase")) return;
        // The listener receives ClientTickEvent.Post, so each step runs after the client has
        // finished that tick.
        NeoForge.EVENT_BUS.addListener(DevShowcase::tick);
    }

    /**
     * The file is named "nexus_" plus the step name plus ".png", grabbed from the main render
     * target at scale 1. The message component handed to the callback is logged, so each capture
     * leaves a log line.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "nexus_" + name + ".png", mc.getMainRenderTarget(), 1,
                c -> NexusMod.LOG.info("[showcase] {}", c.getString()));
    }

    /**
     * Runs an action against the server-side level and player. Because the task is queued on the
     * server thread, its effects reach the client only on later ticks, which is why callers set a
     * wait before the next shot.
     */
    private static void server(Minecraft mc, BiConsumer<ServerLevel, ServerPlayer> action) {
        var srv = mc.getSingleplayerServer();
        // The UUID is read on the client thread, since mc.player is client state. The server-side
        // player is then looked up by that UUID inside the queued task.
        java.util.UUID uuid = mc.player.getUUID();
        // Tasks passed to execute run in the order they were queued. A server() call made just
        // before open() therefore finishes before the menu is opened.
        srv.execute(() -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(uuid);
            action.accept(sp.level(), sp);
        });
    }

    /**
     * Opens the menu for whatever sits at pos. A block entity that is itself a MenuProvider wins;
     * otherwise a cable opens the first part in its parts() map that has a menu. Anything else
     * opens nothing and leaves the previous container closed.
     */
    private static void open(Minecraft mc, BlockPos pos) {
        server(mc, (level, sp) -> {
            // Closes the current container first, so a new menu never stacks on the screen of the
            // previous step.
            sp.closeContainer();
            if (level.getBlockEntity(pos) instanceof MenuProvider mp) {
                // The position is written as extra data, so the client-side menu can find the same
                // block.
                sp.openMenu(mp, b -> b.writeBlockPos(pos));
            } else if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
                // Stops after the first part with a menu, so which part opens follows the
                // iteration order of parts(). Steps that need a specific face open that part
                // directly instead.
                for (CableBlockEntity.Part p : cable.parts().values()) {
                    if (p.menu() != null) { sp.openMenu(p.menu(), b -> b.writeBlockPos(pos)); break; }
                }
            }
        });
    }

    /** Closes any screen, hides the GUI and places the flying player relative to the stand. */
    private static void look(Minecraft mc, double side, double up, double back, float pitch) {
        if (mc.screen != null) mc.setScreen(null);
        // Hides the HUD for the stand shots. Nothing in the stand path sets it back.
        mc.options.hideGui = true;
        // Flying keeps the player at the placed height during the wait before the screenshot.
        mc.player.getAbilities().flying = true;
        // Target point: the block column centre of base in X, and 8.5 blocks north of base in Z.
        // The player stands side blocks east of it and back + 1 blocks south of it, at up blocks
        // above base.
        double cx = base.getX() + 0.5, cz = base.getZ() - 8 + 0.5 - 1.0;
        double px = cx + side, pz = cz + 1.0 + back;
        mc.player.setPos(px, base.getY() + up, pz);
        // Yaw uses the game's convention: 0 faces +Z and 90 faces −X. atan2(−dx, dz) of the
        // player-to-target offset turns the player toward the target. For side = −9, back = 6 the
        // offset is dx = 9, dz = −7, giving about −128°, toward the north-east target.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-(cx - px), cz - pz)));
        mc.player.setXRot(pitch);
    }

    /** Opens JEI's recipe view for a stack. */
    private static void jeiShow(ItemStack stack) {
        // Callers check that JEI is loaded first, so this method and the integration class are
        // reached only when JEI is present.
        dev.nexus.integration.jei.NexusJeiPlugin.showRecipesFor(stack);
    }

    /**
     * Advances the tour by at most one case per client tick, and none while a wait is counting
     * down.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The return skips the switch entirely, so no step runs while a wait is pending.
        if (wait > 0) { wait--; return; }
        switch (step) {
            case 0 -> {
                // Stays on step 0 until the title screen is showing, because the world is created
                // from that screen.
                if (!(mc.screen instanceof TitleScreen)) return;
                // The current time in milliseconds makes the world name, and its folder, new on
                // every run.
                String name = "nexus_showcase_" + System.currentTimeMillis();
                // Creative mode, peaceful difficulty that is neither hardcore nor locked, and
                // commands allowed, with the default data configuration.
                LevelSettings settings = new LevelSettings(name, GameType.CREATIVE,
                        new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false), true,
                        WorldDataConfiguration.DEFAULT);
                // Seed 0 without structures or a bonus chest, using the flat preset's dimensions.
                // The title screen is passed as the screen to return to.
                mc.createWorldOpenFlows().createFreshLevel(name, settings, new WorldOptions(0L, false, false),
                        access -> access.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(WorldPresets.FLAT)
                                .value().createWorldDimensions(), mc.screen);
                // Step 1 then polls each tick until the world is ready.
                step = 1;
            }
            case 1 -> {
                // Keeps polling until the client player, the client level and the integrated
                // server all exist, because every later step uses them.
                if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
                // -Dnexus.showcaseStand=true: static showcase stand scene instead of the GUI tour.
                if (Boolean.getBoolean("nexus.showcaseStand")) {
                    // The lambda below reads the static base when it runs on the server thread, so
                    // base must be assigned before the call.
                    base = mc.player.blockPosition();
                    server(mc, (level, sp) -> {
                        level.getServer().getCommands().performPrefixedCommand(
                                sp.createCommandSourceStack().withSuppressedOutput(), "time set noon");
                        // The stand is built 8 blocks north of the player, facing north, which
                        // matches the target point look() aims at.
                        dev.nexus.dev.ShowcaseBuilder.build(level, base.north(8), net.minecraft.core.Direction.NORTH);
                    });
                    // An 80-tick pause lets the stand finish building and the time change take
                    // effect before step 300.
                    wait = 80;
                    step = 300;
                    return;
                }
                // The regular tour anchors at the player's block as well; every offset below is
                // relative to it.
                base = mc.player.blockPosition();
                // The 60-tick wait gives the demo network time to be built and reach the client
                // before the first menu opens.
                server(mc, (level, sp) -> DemoBuilder.build(level, base));
                wait = 60; step = 2;
            }
            case 2 -> { // crafting terminal
                // The block at offset (−1, 0, 4) is the terminal that the tour keeps returning to.
                open(mc, base.offset(-1, 0, 4));
                wait = 40; step = 3;
            }
            case 3 -> {
                // The tab and size are set only if the terminal actually opened; otherwise the
                // step still advances and the shot shows whatever is on screen.
                if (mc.screen instanceof GridScreen<?> g) {
                    g.switchTab(TerminalTab.CRAFTING);
                    g.setSize(NexusClientConfig.Size.LARGE);
                }
                // Ten ticks let the enlarged layout render before step 62 takes the shot.
                wait = 10; step = 62;
            }
            case 62 -> { shot(mc, "1_crafting_terminal"); step = 4; }
            case 4 -> {
                // The screen must be saved before openCraftAmount replaces it, because later steps
                // need it as a parent.
                terminal = mc.screen;
                // Opens the amount dialog for chests without any server round trip.
                if (mc.screen instanceof GridScreen<?> g) g.openCraftAmount(ItemKey.of(Items.CHEST));
                wait = 20; step = 5;
            }
            case 5 -> { shot(mc, "2_craft_amount"); step = 6; }
            case 6 -> {
                // Runs only when both the amount dialog and the grid menu are current; otherwise
                // it just waits and moves on.
                if (mc.screen instanceof CraftAmountScreen && mc.player.containerMenu instanceof GridMenu menu) {
                    // The server is asked for a 64-chest request on the open container id. The
                    // plan screen is shown locally for the same item and amount, with the saved
                    // terminal as its parent.
                    ClientPacketDistributor.sendToServer(
                            new CraftRequestPayload(menu.containerId, ItemKey.of(Items.CHEST), 64, false));
                    mc.setScreen(new CraftPlanScreen(terminal, menu, ItemKey.of(Items.CHEST), 64));
                }
                wait = 30; step = 7;
            }
            case 7 -> {
                shot(mc, "3_craft_plan"); // default view
                // Switches a static setting to tree view. resize rebuilds the open screen at the
                // current scaled window size, so the change shows without reopening it.
                CraftPlanScreen.setTreeView(true); // -> tree
                if (mc.screen != null) mc.screen.resize(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
                wait = 5; step = 144;
            }
            // After the tree shot the static toggle is switched back, so plan screens opened later
            // start in the default view.
            case 144 -> { shot(mc, "61_plan_tree"); CraftPlanScreen.setTreeView(false); step = 8; }
            case 8 -> {
                // The status screen reuses the grid menu still open on the player. No new server
                // menu is needed.
                if (mc.player.containerMenu instanceof GridMenu menu) mc.setScreen(new CraftingStatusScreen<>(terminal, menu));
                wait = 50; step = 9;
            }
            case 9 -> { shot(mc, "4_crafting_status"); step = 10; }
            case 10 -> {
                // Reopens the terminal, because the amount, plan and status screens replaced it on
                // the client.
                open(mc, base.offset(-1, 0, 4));
                wait = 40; step = 11;
            }
            case 11 -> {
                if (mc.screen instanceof GridScreen<?> g) {
                    g.switchTab(TerminalTab.PATTERNS);
                    // Sends inventory button id 8 to the open grid menu three times, cast from the
                    // screen's menu.
                    for (int i = 0; i < 3; i++) mc.gameMode.handleInventoryButtonClick(((GridMenu) g.getMenu()).containerId, 8);
                }
                // A job toast for a chest with count 16 is pushed by hand, so the next shot can
                // catch it on screen.
                mc.getToastManager().addToast(new dev.nexus.client.JobToast(
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHEST), 16));
                wait = 20; step = 59; // toast right after it appears
            }
            case 59 -> { shot(mc, "57_order_toast"); mc.getToastManager().clear(); wait = 5; step = 60; } // keep toasts out of later shots
            case 60 -> {
                // After the pattern tab shot, two items are pinned and two added to the recent
                // list. The view switches back to crafting and is refreshed, so step 120 shows
                // them.
                shot(mc, "5_pattern_tab");
                NexusClientConfig.togglePin(Items.OAK_LOG);
                NexusClientConfig.togglePin(Items.DIAMOND);
                NexusClientConfig.addRecent(Items.STICK);
                NexusClientConfig.addRecent(Items.CHEST);
                if (mc.screen instanceof GridScreen<?> g) { g.switchTab(TerminalTab.CRAFTING); g.refreshViewLater(); }
                wait = 10; step = 120;
            }
            case 120 -> {
                shot(mc, "46_pinned_items");
                // Switches the grid to the recent view and schedules a refresh, so the next shot
                // lists the recent entries.
                NexusClientConfig.set(NexusClientConfig.VIEW, NexusClientConfig.View.RECENT);
                if (mc.screen instanceof GridScreen<?> g) g.refreshViewLater();
                wait = 10; step = 121;
            }
            case 121 -> {
                shot(mc, "47_recent_orders");
                // Resets the view, pins and recents changed in the last two steps. It then turns
                // on JEI sync before typing a search, so the synced search is captured in step
                // 122.
                NexusClientConfig.set(NexusClientConfig.VIEW, NexusClientConfig.View.ALL);
                NexusClientConfig.set(NexusClientConfig.PINNED, java.util.List.of());
                NexusClientConfig.set(NexusClientConfig.RECENT, java.util.List.of());
                NexusClientConfig.set(NexusClientConfig.JEI_SYNC, true);
                if (mc.screen instanceof GridScreen<?> g) g.setSearch("cabo");
                wait = 20; step = 122;
            }
            case 122 -> {
                shot(mc, "48_jei_search_sync");
                // Clears the search and turns JEI sync off again, so it does not affect later
                // terminal shots.
                if (mc.screen instanceof GridScreen<?> g) g.setSearch("");
                NexusClientConfig.set(NexusClientConfig.JEI_SYNC, false);
                server(mc, (level, sp) -> {
                    sp.closeContainer();
                    // Builds a basic cell with three filter items and two upgrade cards in its
                    // data components. The cell is put in the main hand, because the filter menu
                    // reads the stack from that hand.
                    net.minecraft.world.item.ItemStack cell = new net.minecraft.world.item.ItemStack(
                            NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.BASIC).get());
                    cell.set(NexusComponents.CELL_FILTER.get(), net.minecraft.world.item.component.ItemContainerContents.fromItems(
                            java.util.List.of(
                                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT),
                                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.RAW_IRON),
                                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_NUGGET))));
                    cell.set(NexusComponents.CELL_CARDS.get(), net.minecraft.world.item.component.ItemContainerContents.fromItems(
                            java.util.List.of(
                                    new net.minecraft.world.item.ItemStack(NexusItems.FUZZY_CARD.get()),
                                    new net.minecraft.world.item.ItemStack(NexusItems.INVERTER_CARD.get()))));
                    sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, cell);
                    // Extra data is a single varint 0; the menu gets the hand from its
                    // constructor.
                    sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                            (id, inv, plr) -> new dev.nexus.menu.CellFilterMenu(
                                    id, inv, net.minecraft.world.InteractionHand.MAIN_HAND),
                            cell.getHoverName()), b -> b.writeVarInt(0));
                });
                wait = 30; step = 123;
            }
            case 123 -> {
                shot(mc, "49_cell_filter");
                // Closes the filter menu and empties the hand, so the cell does not stay in later
                // shots.
                server(mc, (level, sp) -> { sp.closeContainer(); sp.setItemInHand(
                        net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY); });
                // next: access entries are written directly on the server, no command involved
                wait = 10; step = 125;
            }
            case 125 -> {
                server(mc, (level, sp) -> {
                    // Finds the network through the terminal block. Each node that is a
                    // NetworkNodeBlockEntity gets the player as owner, so the access tab has an
                    // owner to show.
                    dev.nexus.core.grid.Network netx = dev.nexus.core.grid.NetworkManager.find(level, base.offset(-1, 0, 4));
                    if (netx != null) for (var n : netx.nodes()) {
                        if (n instanceof dev.nexus.core.grid.NetworkNodeBlockEntity be) be.setOwner(sp.getUUID(), 0L);
                    }
                    var acc = dev.nexus.core.security.NetworkAccess.get(level.getServer());
                    acc.rememberName(sp.getUUID(), sp.getGameProfile().name());
                    // nameUUIDFromBytes is deterministic, so the extra access entry has the same
                    // UUID on every run.
                    java.util.UUID amigo = java.util.UUID.nameUUIDFromBytes("Amigo".getBytes());
                    // Writes one named entry with level 3 and an everyone level of 1, both keyed
                    // by the player as owner.
                    acc.set(sp.getUUID(), amigo, "Amigo", 3);
                    acc.setEveryone(sp.getUUID(), 1);
                });
                // Queued after the access writes, so the terminal opens with the entries already
                // in place.
                open(mc, base.offset(-1, 0, 4));
                wait = 30; step = 126;
            }
            case 126 -> {
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.ACCESS);
                wait = 20; step = 127;
            }
            case 127 -> {
                shot(mc, "50_access_tab");
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.ENERGY);
                // Fills the terminal's charge slot on the server-side menu. The change then syncs
                // to the client screen before step 128's shot.
                server(mc, (level, sp) -> { // a dense energy cell in the charge slot
                    if (sp.containerMenu instanceof TerminalMenu tm) {
                        tm.slots.get(tm.chargeSlot())
                                .set(new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.DENSE_ENERGY_CELL.get()));
                    }
                });
                wait = 20; step = 128;
            }
            // The block entity at (4, 1, 5) gets 400,000 energy inserted for real, since simulate
            // is false, and an energy cell item in slot 0. The open() below is queued after, so
            // its screen shows that state.
            case 128 -> { shot(mc, "51_energy_tab_charge"); if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.CRAFTING); server(mc, (level, sp) -> { // charged cell
                    if (level.getBlockEntity(base.offset(4, 1, 5)) instanceof dev.nexus.blockentity.EnergyCellBlockEntity ec) {
                        ec.insert(400_000L, false);
                        ec.items().setStackInSlot(0, new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.ENERGY_CELL.get()));
                    }
                });
                open(mc, base.offset(4, 1, 5));
                wait = 30; step = 129;
            }
            case 129 -> {
                shot(mc, "52_energy_cell");
                open(mc, base.offset(-1, 0, 4)); // back to the terminal
                wait = 30; step = 133;
            }
            case 133 -> { // advanced item search: tags, mods, exclusion and count
                if (mc.screen instanceof GridScreen<?> g) g.setSearch("#logs | @nexus -cabo >1");
                wait = 15; step = 134;
            }
            // Clears the advanced search right after the shot, because later steps reuse the same
            // terminal view.
            case 134 -> { shot(mc, "53_advanced_search"); if (mc.screen instanceof GridScreen<?> g) g.setSearch(""); step = 12; }
            case 12 -> {
                // Offset (2, 0, 5) is the drive block.
                open(mc, base.offset(2, 0, 5));
                wait = 30; step = 13;
            }
            case 13 -> {
                shot(mc, "6_drive");
                step = 14;
            }
            case 14 -> {
                // This step only advances to step 16.
                step = 16;
            }
            case 16 -> {
                BlockPos fwd = base.offset(6, 0, 4); // part on the cable's east face
                // Opens the east-face part directly rather than through open(), because open()
                // would pick whichever part comes first in the map.
                server(mc, (level, sp) -> {
                    sp.closeContainer();
                    if (level.getBlockEntity(fwd) instanceof CableBlockEntity cable && cable.part(Direction.EAST) != null)
                        sp.openMenu(cable.part(Direction.EAST).menu(), b -> b.writeBlockPos(fwd));
                });
                wait = 30; step = 17;
            }
            case 17 -> {
                shot(mc, "8_pattern_provider");
                // openRecipes works only on the provider screen. If another screen is up, the step
                // still waits and moves on.
                if (mc.screen instanceof PatternProviderScreen p) p.openRecipes();
                wait = 20; step = 66; // recipe modal: open now, screenshot next step
            }
            case 66 -> { shot(mc, "8b_provider_recipes"); step = 18; }
            case 18 -> {
                open(mc, base.offset(0, 0, 5)); // storage bus
                wait = 30; step = 19;
            }
            case 19 -> {
                shot(mc, "9_storage_bus");
                // The flow jumps to step 30; steps 20 to 24 come later in the tour.
                step = 30;
            }
            case 20 -> {
                // Reached after the fluids shot at step 57. The camera is placed east of the
                // network with yaw 90, facing −X, and pitch 42, looking down.
                mc.player.closeContainer();
                mc.player.setPos(base.getX() + 7.6, base.getY() + 1.0, base.getZ() + 3.2);
                mc.player.setYRot(90); mc.player.setXRot(42);
                wait = 30; step = 21;
            }
            case 21 -> {
                // Closes any leftover menu so the world shot is free of screens.
                if (mc.screen != null) mc.player.closeContainer();
                shot(mc, "10_world");
                // The logic controller opens in the same step as the world shot and is captured
                // after a 40-tick wait.
                open(mc, base.offset(3, 1, 4)); // logic controller part
                step = 143;
                wait = 40;
            }
            case 143 -> {
                shot(mc, "59_logic_controller");
                mc.player.closeContainer();
                step = 22;
                wait = 10;
            }
            case 22 -> { // rotation row
                // Builds a row of rotated blocks 5 west and 7 north of base. The camera is placed
                // with yaw 180, facing north toward it.
                server(mc, (level, sp) -> dev.nexus.dev.DemoBuilder.buildRotationRow(level, base.offset(-5, 0, -7)));
                mc.player.setPos(base.getX() + 0.5, base.getY() + 1.5, base.getZ() - 1.5); mc.player.setYRot(180); mc.player.setXRot(20);
                wait = 40; step = 23;
            }
            case 23 -> {
                // Clears the screen directly on the client; no container is open here.
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "17_rotations");
                // Two cables with a terminal panel each, the first one behind a facade.
                server(mc, (level, sp) -> {
                    // Places two cables 5 blocks north of base, each with a terminal panel on its
                    // south face. Only the x = 0 cable gets a facade.
                    for (int x = 0; x <= 1; x++) {
                        BlockPos cp = base.offset(x, 0, -5);
                        level.setBlockAndUpdate(cp, NexusBlocks.CABLE.get().defaultBlockState());
                        if (level.getBlockEntity(cp) instanceof CableBlockEntity cable) {
                            cable.addPart(Direction.SOUTH, PartType.TERMINAL_PANEL);
                            if (x == 0) cable.setFacade(net.minecraft.world.level.block.Blocks.POLISHED_DEEPSLATE);
                        }
                    }
                });
                // Continues to the energy-parts scene at step 146, not to step 24.
                step = 146;
                wait = 20;
            }
            case 24 -> {
                // Production row: machines facing the path.
                server(mc, (level, sp) -> dev.nexus.dev.DemoBuilder.buildProductionRow(level, base.offset(0, 0, 14)));
                mc.player.setPos(base.getX() + 3.0, base.getY() + 1.6, base.getZ() + 8); mc.player.setYRot(0); mc.player.setXRot(18);
                // From the production row the tour goes on to the machine screens starting at step
                // 72.
                wait = 60; step = 72;
            }
            case 30 -> {
                // Steps 30 to 39 each open one block, wait, then screenshot it in the following
                // step.
                open(mc, base.offset(1, 0, 3)); // interface
                wait = 30; step = 31;
            }
            case 31 -> {
                shot(mc, "11_interface");
                step = 32;
            }
            case 32 -> {
                open(mc, base.offset(2, 0, 3)); // import bus
                wait = 30; step = 33;
            }
            case 33 -> {
                shot(mc, "12_import_bus");
                step = 34;
            }
            case 34 -> {
                open(mc, base.offset(3, 0, 3)); // export bus
                wait = 30; step = 35;
            }
            case 35 -> {
                shot(mc, "13_export_bus");
                step = 36;
            }
            case 36 -> {
                open(mc, base.offset(0, 1, 4)); // interface terminal
                wait = 60; step = 37;
            }
            case 37 -> {
                shot(mc, "14_interface_terminal");
                step = 38;
            }
            case 38 -> {
                open(mc, base.offset(-3, 0, 4)); // production controller
                wait = 40; step = 39;
            }
            case 39 -> {
                shot(mc, "15_production_controller");
                step = 40;
            }
            case 40 -> {
                // Wireless terminal: held in hand, linked by GlobalPos to the network.
                BlockPos core = base.offset(0, 0, 4);
                server(mc, (level, sp) -> {
                    net.minecraft.world.item.ItemStack wt = new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.WIRELESS_TERMINAL.get());
                    // The link is stored on the stack as a GlobalPos, dimension plus position, in
                    // the LINK component.
                    wt.set(dev.nexus.registry.NexusComponents.LINK.get(), net.minecraft.core.GlobalPos.of(level.dimension(), core));
                    sp.closeContainer();
                    sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, wt);
                    // The menu is built from the held hand and the same GlobalPos. Extra data
                    // carries the block position and then a varint 0, in that order.
                    sp.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inv, plr) -> dev.nexus.menu.TerminalMenu.wireless(
                            id, inv, net.minecraft.world.InteractionHand.MAIN_HAND,
                            net.minecraft.core.GlobalPos.of(level.dimension(), core)), wt.getHoverName()),
                            b -> { b.writeBlockPos(core); b.writeVarInt(0); });
                });
                wait = 40; step = 41;
            }
            case 41 -> {
                shot(mc, "16_wireless_terminal");
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.PATTERNS);
                // Waits on the patterns tab and shoots it in step 141, which then returns to step
                // 42.
                wait = 20; step = 141;
            }
            case 42 -> {
                // Empty hand again.
                server(mc, (level, sp) -> sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY));
                open(mc, base.offset(3, 0, 5)); // assembler
                wait = 30; step = 43;
            }
            case 43 -> {
                shot(mc, "7_assembler");
                step = 44;
            }
            case 44 -> {
                open(mc, base.offset(2, 1, 5)); // antenna
                wait = 30; step = 45;
            }
            case 45 -> {
                shot(mc, "18_antenna");
                step = 46;
            }
            case 46 -> {
                open(mc, base.offset(3, 1, 5)); // level emitter
                wait = 30; step = 47;
            }
            case 47 -> {
                shot(mc, "19_level_emitter");
                // Jumps to the processor and router screens (steps 68 to 71), which return to step
                // 48.
                step = 68;
            }
            case 68 -> { open(mc, base.offset(5, 0, 5)); wait = 40; step = 69; }
            case 69 -> { shot(mc, "26_processor"); step = 70; }
            case 70 -> { open(mc, base.offset(8, 1, 5)); wait = 50; step = 71; } // router
            case 71 -> { shot(mc, "27_router"); step = 48; }
            case 48 -> {
                // Closes any menu and places the camera 3 blocks up with pitch 45, so the overview
                // looks down on the network.
                mc.player.closeContainer();
                mc.player.getAbilities().flying = true;
                mc.player.setPos(base.getX() + 2.5, base.getY() + 3.0, base.getZ() + 0.5);
                mc.player.setYRot(0); mc.player.setXRot(45);
                wait = 30; step = 49;
            }
            case 49 -> {
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "20_overview");
                step = 50;
            }
            case 50 -> { // facades in the hotbar
                // Fills hotbar slots 0 to 4 with one facade each for the listed blocks, and slot 5
                // with 8 blank facades.
                server(mc, (level, sp) -> {
                    Block[] blocks = {Blocks.STONE_BRICKS, Blocks.OAK_LEAVES, Blocks.GLASS, Blocks.POLISHED_DEEPSLATE,
                            Blocks.GRASS_BLOCK};
                    for (int i = 0; i < blocks.length; i++) sp.getInventory().setItem(i, FacadeItem.of(blocks[i], 1));
                    sp.getInventory().setItem(5, new ItemStack(NexusItems.BLANK_FACADE.get(), 8));
                });
                // The camera sits near ground level, turned 56° toward the facades.
                mc.player.setPos(base.getX() - 0.5, base.getY() + 0.2, base.getZ() + 1.0);
                mc.player.setYRot(56); mc.player.setXRot(5);
                wait = 40; step = 51;
            }
            case 51 -> {
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "21_facades");
                step = 52;
            }
            // Opens the terminal at (6, 1, 5) and switches to the fluids tab in step 63 once the
            // screen exists.
            case 52 -> { open(mc, base.offset(6, 1, 5)); wait = 40; step = 63; }
            case 63 -> {
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.FLUIDS);
                wait = 15; step = 53;
            }
            case 53 -> { shot(mc, "22_fluid_tab"); step = 64; }
            case 64 -> {
                // Switches back to crafting and shrinks the terminal for the small-size shot. Step
                // 65 then restores the large size.
                if (mc.screen instanceof GridScreen<?> g) {
                    g.switchTab(TerminalTab.CRAFTING);
                    g.setSize(NexusClientConfig.Size.SMALL);
                }
                wait = 15; step = 65;
            }
            case 65 -> {
                shot(mc, "25_terminal_small");
                if (mc.screen instanceof GridScreen<?> g) g.setSize(NexusClientConfig.Size.LARGE);
                step = 54;
            }
            case 54 -> {
                // Like step 16, a specific face is opened directly instead of relying on open()'s
                // map order.
                BlockPos exporter = base.offset(8, 0, 5); // part on the cable's south face
                server(mc, (level, sp) -> {
                    sp.closeContainer();
                    if (level.getBlockEntity(exporter) instanceof CableBlockEntity cable && cable.part(Direction.SOUTH) != null)
                        sp.openMenu(cable.part(Direction.SOUTH).menu(), b -> b.writeBlockPos(exporter));
                });
                wait = 30; step = 55;
            }
            case 55 -> { shot(mc, "23_fluid_exporter"); step = 56; }
            case 56 -> {
                // Camera placed south of the fluid setup with yaw 180, facing north.
                mc.player.closeContainer();
                mc.player.getAbilities().flying = true;
                mc.player.setPos(base.getX() + 7.0, base.getY() + 1.2, base.getZ() + 9.3);
                mc.player.setYRot(180); mc.player.setXRot(28);
                wait = 30; step = 57;
            }
            case 57 -> {
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "24_fluids_world");
                // Returns to step 20, which starts the world and rotation shots.
                step = 20;
            }
            // Closes any screen, shoots the production row placed in step 24, then opens the first
            // machine.
            case 72 -> {
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "28_machines_world");
                open(mc, base.offset(4, 0, 14)); // chip press
                wait = 30; step = 73;
            }
            // Each of these steps saves the current screen and opens the next machine in the
            // production row, 14 blocks south of base.
            case 73 -> { shot(mc, "29_chip_press"); open(mc, base.offset(2, 0, 14)); wait = 30; step = 74; }
            case 74 -> { shot(mc, "30_generator"); open(mc, base.offset(3, 0, 14)); wait = 30; step = 75; }
            case 75 -> {
                shot(mc, "31_refiner");
                // feeder part attached to the press: its screen
                BlockPos fw = base.offset(4, 1, 14);
                server(mc, (level, sp) -> {
                    sp.closeContainer();
                    if (level.getBlockEntity(fw) instanceof CableBlockEntity cable && cable.part(Direction.DOWN) != null)
                        sp.openMenu(cable.part(Direction.DOWN).menu(), b -> b.writeBlockPos(fw));
                });
                wait = 30; step = 76;
            }
            case 76 -> {
                shot(mc, "32_feeder_on_press");
                open(mc, base.offset(1, 0, 14)); // liquid generator
                // Goes to the generator screens at steps 131 and 132, which lead on to step 77.
                wait = 30; step = 131;
            }
            case 131 -> {
                shot(mc, "54_liquid_generator");
                open(mc, base.offset(7, 0, 14)); // solar panel
                wait = 30; step = 132;
            }
            case 132 -> {
                shot(mc, "55_solar_panel");
                if (mc.screen != null) mc.setScreen(null);
                step = 77;
            }
            case 77 -> {
                // Closes the last menu before queuing jobs, so the monitor shot at step 96 has no
                // screen.
                mc.player.closeContainer();
                // Queue a few crafting jobs on the network.
                server(mc, (level, sp) -> {
                    // With no network found the lambda returns and no jobs are queued. Otherwise
                    // 64 each of sticks, chests and torches are submitted on behalf of the player.
                    dev.nexus.core.grid.Network netx = dev.nexus.core.grid.NetworkManager.find(level, base.offset(-1, 0, 4));
                    if (netx == null) return;
                    for (net.minecraft.world.item.Item it : new net.minecraft.world.item.Item[] {
                            net.minecraft.world.item.Items.STICK, net.minecraft.world.item.Items.CHEST,
                            net.minecraft.world.item.Items.TORCH})
                        netx.crafting().submit(dev.nexus.core.storage.ItemKey.of(it), 64, sp.getUUID());
                });
                // Camera on the monitors and cables.
                mc.player.setPos(base.getX() + 2.0, base.getY() + 1.4, base.getZ() + 0.6);
                mc.player.setYRot(10); mc.player.setXRot(18);
                // Step 96 shoots the monitors. The JEI views at steps 97, 78, 79, 86 and 87
                // follow, then the terminal at step 80.
                wait = 40; step = 96;
            }
            case 78 -> {
                shot(mc, "33_jei_chip_press");
                // The JEI view opened in the previous step is saved first, then the next view is
                // opened. If JEI is absent, the shot shows whatever is on screen.
                if (net.neoforged.fml.ModList.get().isLoaded("jei")) jeiShow(new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.NEXITE_DUST.get()));
                wait = 30; step = 79;
            }
            case 79 -> {
                shot(mc, "34_jei_refiner");
                if (net.neoforged.fml.ModList.get().isLoaded("jei")) jeiShow(new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.QUANTUM_CHIP.get()));
                wait = 30; step = 86;
            }
            case 80 -> {
                // Closes any open JEI or menu screen before reopening the terminal.
                if (mc.screen != null) mc.player.closeContainer();
                open(mc, base.offset(-1, 0, 4));
                wait = 40; step = 81;
            }
            case 81 -> {
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.ENERGY);
                wait = 30; step = 82;
            }
            case 82 -> {
                shot(mc, "35_energy_tab");
                // Scroll the energy tab's list down.
                if (mc.screen instanceof GridScreen<?> g) {
                    // Scrolls six notches downward over a point 60 pixels right and 100 pixels
                    // down from the screen's corner. The list under that point moves before step
                    // 95 takes its shot.
                    double mx = g.getGuiLeft() + 60, my = g.getGuiTop() + 100;
                    for (int i = 0; i < 6; i++) g.mouseScrolled(mx, my, 0, -1);
                }
                wait = 10; step = 95;
            }
            case 95 -> {
                shot(mc, "35b_energy_scrolled");
                // The diagnostics tab is shot at step 145 after a 30-tick wait.
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.DIAGNOSTICS);
                wait = 30; step = 145;
            }
            case 145 -> {
                shot(mc, "60_diagnostics");
                // Antenna screen on its link page.
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.CRAFTING); // back to crafting before closing
                dev.nexus.client.screen.AntennaScreen.showLinkPage(true);
                open(mc, base.offset(2, 1, 5));
                wait = 40; step = 83;
            }
            case 83 -> {
                shot(mc, "36_antenna_link");
                // Clears the static flag again so later antenna screens open normally. The camera
                // then moves to the far south for the wireless shot.
                dev.nexus.client.screen.AntennaScreen.showLinkPage(false);
                mc.player.closeContainer();
                mc.player.setPos(base.getX() - 1.5, base.getY() + 2.5, base.getZ() + 15.5);
                mc.player.setYRot(180); mc.player.setXRot(35);
                wait = 30; step = 84;
            }
            case 84 -> {
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "37_wireless_mine");
                step = 85;
            }
            case 85 -> {
                // CHEMICALS tab only when the chemical bridge is available.
                if (!dev.nexus.core.chemical.ChemicalBridge.available()) { step = 93; return; }
                open(mc, base.offset(6, 1, 5));
                wait = 40; step = 92;
            }
            case 86 -> {
                shot(mc, "38_jei_quantum_chip");
                // After the JEI shots, step 87 saves the last view and continues at step 80.
                if (net.neoforged.fml.ModList.get().isLoaded("jei")) jeiShow(new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.NEXIUM_INGOT.get()));
                wait = 30; step = 87;
            }
            case 87 -> {
                shot(mc, "39_jei_infusion");
                step = 80;
            }
            case 88 -> {
                shot(mc, "40_tablet");
                // The screen is closed before each tablet page opens, so each shot shows a single
                // page.
                mc.setScreen(null);
                dev.nexus.client.tablet.TabletOpener.open("energia");
                wait = 40; step = 90;
            }
            // Logs completion and stops the client. Step 99 matches no case, so any remaining
            // ticks fall through to default and do nothing.
            case 89 -> { NexusMod.LOG.info("[showcase] done"); mc.stop(); step = 99; }
            case 90 -> {
                shot(mc, "41_tablet_energy");
                mc.setScreen(null);
                dev.nexus.client.tablet.TabletOpener.open("ferramentas"); // tools page
                wait = 40; step = 91;
            }
            case 91 -> {
                shot(mc, "42_tablet_tools");
                mc.setScreen(null);
                // The last tablet page leads to step 89, which stops the client.
                step = 89;
            }
            case 92 -> {
                // The chemicals tab is shot at step 94, which then closes the menu and goes to
                // step 93.
                if (mc.screen instanceof GridScreen<?> g) g.switchTab(TerminalTab.CHEMICALS);
                wait = 30; step = 94;
            }
            case 93 -> {
                // Opens the tablet's index page without a container. Step 88 then shoots it and
                // opens the next pages.
                dev.nexus.client.tablet.TabletOpener.open("index");
                wait = 40; step = 88;
            }
            case 94 -> {
                shot(mc, "43_chemicals_tab");
                mc.player.closeContainer();
                step = 93;
            }
            case 96 -> {
                if (mc.screen != null) mc.setScreen(null);
                shot(mc, "44_monitors_cables");
                step = 97;
            }
            case 97 -> {
                // Opens the JEI view that step 78 shoots, only when JEI is loaded.
                if (net.neoforged.fml.ModList.get().isLoaded("jei")) jeiShow(new net.minecraft.world.item.ItemStack(dev.nexus.registry.NexusItems.LOGIC_PROCESSOR.get()));
                wait = 30; step = 78;
            }
            // Shoots the patterns tab of the wireless terminal set in step 41, then resumes at
            // step 42.
            case 141 -> { shot(mc, "16b_wireless_recipes"); step = 42; }
            case 146 -> {
                shot(mc, "62_panel_facade");
                // Two generators with an energy importer part on the cable between them.
                server(mc, (level, sp) -> {
                    // Two cables flank a generator 5 blocks north of base. The importer sits on
                    // the east face of the x = 5 cable, which faces the liquid generator placed at
                    // x = 6.
                    net.minecraft.world.level.block.state.BlockState cable = NexusBlocks.CABLE.get().defaultBlockState();
                    level.setBlockAndUpdate(base.offset(3, 0, -5), cable);
                    level.setBlockAndUpdate(base.offset(5, 0, -5), cable);
                    level.setBlockAndUpdate(base.offset(4, 0, -5), NexusBlocks.GENERATOR.get().defaultBlockState());
                    if (level.getBlockEntity(base.offset(5, 0, -5)) instanceof CableBlockEntity be)
                        be.addPart(Direction.EAST, dev.nexus.part.PartType.ENERGY_IMPORTER);
                    level.setBlockAndUpdate(base.offset(6, 0, -5), NexusBlocks.LIQUID_GENERATOR.get().defaultBlockState());
                });
                mc.player.setPos(base.getX() + 5.0, base.getY() + 2.4, base.getZ() - 1.4);
                mc.player.setYRot(180); mc.player.setXRot(28);
                step = 147; wait = 20;
            }
            case 147 -> {
                shot(mc, "63_energy_parts");
                // Solar panels, antennas, level emitters and a switch cable on a cable line,
                // plus a row of lit machine fronts.
                server(mc, (level, sp) -> {
                    net.minecraft.world.level.block.state.BlockState cable = NexusBlocks.CABLE.get().defaultBlockState();
                    for (int x = 0; x <= 5; x++)
                        level.setBlockAndUpdate(base.offset(x, 0, -13), cable); // cable line
                    Direction sunFace = Direction.SOUTH;
                    level.setBlockAndUpdate(base.offset(1, 0, -14),
                            NexusBlocks.SOLAR_PANEL.get().defaultBlockState()
                                    .setValue(dev.nexus.machine.SolarPanelBlock.FACING, sunFace));
                    level.setBlockAndUpdate(base.offset(3, 0, -14),
                            NexusBlocks.ADVANCED_SOLAR_PANEL.get().defaultBlockState()
                                    .setValue(dev.nexus.machine.SolarPanelBlock.FACING, sunFace));
                    // Antennas and level emitters go on top of the line or beside its ends, and a
                    // switch cable sits between two more cables at z = −11.
                    level.setBlockAndUpdate(base.offset(4, 1, -13), NexusBlocks.ANTENNA.get().defaultBlockState());
                    level.setBlockAndUpdate(base.offset(6, 0, -13), NexusBlocks.ANTENNA.get().defaultBlockState());
                    level.setBlockAndUpdate(base.offset(2, 1, -13), NexusBlocks.LEVEL_EMITTER.get().defaultBlockState());
                    level.setBlockAndUpdate(base.offset(0, 0, -12), NexusBlocks.LEVEL_EMITTER.get().defaultBlockState());
                    // switch cable powered by a redstone block below it
                    level.setBlockAndUpdate(base.offset(3, 0, -11), cable);
                    level.setBlockAndUpdate(base.offset(5, 0, -11), cable);
                    // The redstone block is placed directly under the switch cable's position
                    // before the switch cable itself.
                    level.setBlockAndUpdate(base.offset(4, -1, -11), net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK.defaultBlockState());
                    level.setBlockAndUpdate(base.offset(4, 0, -11),
                            NexusBlocks.SWITCH_CABLE.get().defaultBlockState()
                                    .setValue(SwitchCableBlock.FACING, Direction.EAST));
                    // lit machine fronts
                    String[] waves = {"generator", "liquid_generator", "refiner", "chip_press", "infuser"};
                    // Looks up each machine by its registry id and places them side by side 20
                    // blocks north of base. Each faces south and is set lit.
                    for (int i = 0; i < waves.length; i++) {
                        net.minecraft.world.level.block.Block blk = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                .getValue(dev.nexus.NexusMod.id(waves[i]));
                        level.setBlockAndUpdate(base.offset(i, 0, -20),
                                blk.defaultBlockState().setValue(dev.nexus.machine.MachineBlock.FACING, sunFace)
                                        .setValue(dev.nexus.machine.MachineBlock.LIT, true));
                    }
                });
                // Camera placed for the solar and antenna shot; steps 148 and 149 then move it to
                // the machine row and the switch cable.
                mc.player.setPos(base.getX() + 6.2, base.getY() + 1.0, base.getZ() - 9.6);
                mc.player.setYRot(146); mc.player.setXRot(18);
                step = 148; wait = 30;
            }
            case 148 -> {
                shot(mc, "64_solar_antenna");
                mc.player.setPos(base.getX() + 3.4, base.getY() + 0.2, base.getZ() - 16.3);
                mc.player.setYRot(162); mc.player.setXRot(14);
                step = 149; wait = 20;
            }
            case 149 -> {
                shot(mc, "65_machine_fronts");
                mc.player.setPos(base.getX() + 4.5, base.getY() + 0.6, base.getZ() - 8.6);
                mc.player.setYRot(180); mc.player.setXRot(35);
                step = 150; wait = 20;
            }
            case 150 -> {
                shot(mc, "66_switch_cable");
                server(mc, (level, sp) -> {
                    // Sets slot 0 of the switch cable's filter to a diamond and toggles blocklist
                    // and redstone mode once each. open() is queued after, so the screen shows the
                    // changed settings.
                    if (level.getBlockEntity(base.offset(4, 0, -11)) instanceof dev.nexus.blockentity.SwitchCableBlockEntity sc) {
                        sc.filter().setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND));
                        sc.toggleBlocklist();
                        sc.cycleRedstone();
                    }
                });
                open(mc, base.offset(4, 0, -11));
                step = 151; wait = 30;
            }
            // Closes the menu and goes back to step 24, which builds the production row.
            case 151 -> { shot(mc, "67_switch_cable_screen"); mc.player.closeContainer(); step = 24; wait = 10; } // on to the production row
            // ---- showcase stand (-Dnexus.showcaseStand=true) ----------
            case 300 -> { look(mc, 0, 2.2, 7.5, 12); wait = 60; step = 301; }   // front
            // Each stand step saves the current view and then moves the camera with look(). Side
            // −9 and +9 give the left and right views, and the 40-tick wait lets the new view
            // render.
            case 301 -> { shot(mc, "vitrine_1_frente"); look(mc, -9, 5.0, 6, 25); wait = 40; step = 302; }
            case 302 -> { shot(mc, "vitrine_2_esquerda"); look(mc, 9, 5.0, 6, 25); wait = 40; step = 303; }
            case 303 -> { shot(mc, "vitrine_3_direita"); look(mc, 0, 3.0, 3.5, 20); wait = 40; step = 304; }
            case 304 -> { // close-up shot, then night
                shot(mc, "vitrine_4_perto");
                // Switches to midnight for the night view. The 80-tick wait is longer than the
                // others, giving the time change time to reach the client before step 305.
                server(mc, (level, sp) -> level.getServer().getCommands().performPrefixedCommand(
                        sp.createCommandSourceStack().withSuppressedOutput(), "time set midnight"));
                look(mc, -6, 4.0, 7, 18);
                wait = 80; step = 305;
            }
            case 305 -> { // parts scene, back at noon
                shot(mc, "vitrine_5_noite");
                server(mc, (level, sp) -> {
                    level.getServer().getCommands().performPrefixedCommand(
                            sp.createCommandSourceStack().withSuppressedOutput(), "time set noon");
                    // Restores noon and builds the parts scene six blocks south of base.
                    dev.nexus.dev.ShowcaseBuilder.buildPartsScene(level, base.south(6));
                });
                look(mc, 0, 0, 0, 0); // final placement below overrides look()
                // First person, at an angle from the south-east, facing the row's centre.
                double cx = base.getX() + 1.0, cz = base.getZ() + 6 + 0.5;
                // The target is one block east of base and 6.5 blocks south of it. The player
                // stands 1.4 blocks east and 1.5 blocks south of that point.
                double px = cx + 1.4, pz = cz + 1.5;
                mc.player.setPos(px, base.getY() + 1.4, pz);
                // With dx = −1.4 and dz = −1.5, atan2(1.4, −1.5) gives about 137°, which faces
                // north-west toward the row.
                mc.player.setYRot((float) Math.toDegrees(Math.atan2(-(cx - px), cz - pz)));
                mc.player.setXRot(42);
                wait = 60; step = 306;
            }
            // After the last stand shot, the flow joins the main tour's end at step 89, which
            // stops the client.
            case 306 -> { shot(mc, "vitrine_6_pecas_nas_maquinas"); step = 89; } // -> stop
            default -> {}
        }
    }
}
