// Stand-in for Minecraft's Minecraft (the client): only what nexus_systems calls, plus the host's way to start,
// join a server player, tick and send input. Nothing is drawn.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    @Nullable private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;

    private final Window window = new Window();
    private final ToastManager toastManager = new ToastManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final AtlasManager atlasManager = new AtlasManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final ResourceManager resourceManager;
    @Nullable private ClientPacketListener connection;
    @Nullable private MinecraftServer singleplayerServer;
    private boolean shiftDown;
    private boolean controlDown;
    private boolean altDown;
    private ItemStack cursor = ItemStack.EMPTY;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = ResourceManager.classpath("assets");
    }

    /** The running client, or null when none runs (a server or game tests alone). */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Host: starts the client on the title screen. */
    public static Minecraft start(File gameDirectory) {
        instance = new Minecraft(gameDirectory);
        instance.setScreen(new TitleScreen());
        return instance;
    }

    /** Host: posts the client's registration events on the mod bus (menu screens, keys, renderers, models, tints). */
    public void postRegistrationEvents(IEventBus modBus) {
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new ModelEvent.RegisterStandalone());
        modelManager.bakeBlockStates();
        modBus.post(new ModelEvent.ModifyBakingResult(modelManager.blockStateModels()));
        modBus.post(new RegisterColorHandlersEvent.BlockTintSources(blockColors));
        modBus.post(new RegisterColorHandlersEvent.ItemTintSources());
        modBus.post(new RegisterItemModelsEvent());
    }

    /** Host: joins the integrated server as the given server player, mirroring its level. */
    public void join(MinecraftServer server, ServerPlayer serverPlayer) {
        singleplayerServer = server;
        connection = new ClientPacketListener(this, serverPlayer);
        connection.join();
        setScreen(null);
    }

    /** Host: leaves the world as the game does on disconnecting: no level nor player, back on the title screen. */
    public void leave() {
        connection.leave();
        connection = null;
        singleplayerServer = null;
        player = null;
        level = null;
        gameMode = null;
        setScreen(new TitleScreen());
    }

    /** Plain: the host ends the game itself. */
    public void stop() {}

    // ---- screens ----

    public void setScreen(@Nullable Screen next) {
        // Unlike the game's setScreen, the old screen's removed() is not called and no opening or
        // closing screen event is posted. A null screen also stays null here, where the game shows
        // the title screen when no level is loaded.
        screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            System.out.println("[screen] " + next.getClass().getSimpleName() + " opened"
                    + (next instanceof AbstractContainerScreen<?> c ? " at " + c.getGuiLeft() + "," + c.getGuiTop() : ""));
        }
    }

    // ---- ticks and frames ----

    /** One client tick: the payloads that arrived, the tick events and the open screen's tick (printing the cursor stack when it changed), then one frame. */
    public void tick() {
        net.neoforged.neoforge.network.registration.NetworkRegistry.handleClientQueue();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (player != null && !ItemStack.matches(cursor, player.containerMenu.getCarried())) {
            cursor = player.containerMenu.getCarried().copy();
            System.out.println("[cursor] " + cursor);
        }
        render();
    }

    /** One frame: the open screen extracts its render state (nothing is drawn); the frame's tooltip text. */
    public String render() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        if (screen != null) {
            int mx = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int my = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            // The partial tick is always 0 here, where the game passes the fraction of a tick
            // since the last one.
            screen.extractRenderState(g, mx, my, 0F);
        }
        return g.tooltip();
    }

    /**
     * Host: one line of client input in {@code play}: {@code key <name>} (a GLFW key name such as G or
     * ESCAPE), {@code type <text>}, {@code mouse <x> <y>} (prints the tooltip there), {@code click <x> <y>
     * [button]}, {@code use <x> <y> <z> [face]} (a right click on that block), {@code useitem},
     * {@code sneak on|off} (holding shift) and {@code break <x> <y> <z>} (prints the drops lying there
     * after); positions on screens are GUI-scaled.
     */
    public void input(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String[] args = w.length > 1 ? w[1].split("\\s+") : new String[0];
        try {
            switch (w[0]) {
                case "key" -> pressKey(keyCode(args[0].toUpperCase(java.util.Locale.ROOT)));
                case "type" -> type(w.length > 1 ? w[1] : "");
                case "mouse" -> {
                    moveMouse(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
                    System.out.println("[tooltip] " + render());
                }
                case "click" -> click(Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                        args.length > 2 ? Integer.parseInt(args[2]) : 0);
                case "use" -> {
                    net.minecraft.core.BlockPos pos = blockPos(args);
                    net.minecraft.core.Direction face = args.length > 3 ? net.minecraft.core.Direction.byName(args[3])
                            : net.minecraft.core.Direction.UP;
                    gameMode.useItemOn(player, net.minecraft.world.InteractionHand.MAIN_HAND,
                            new net.minecraft.world.phys.BlockHitResult(
                                    net.minecraft.world.phys.Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
                }
                case "useitem" -> gameMode.useItem(player, net.minecraft.world.InteractionHand.MAIN_HAND);
                case "sneak" -> {
                    shiftDown = args[0].equals("on");
                    player.setShiftKeyDown(shiftDown);
                }
                case "break" -> {
                    net.minecraft.core.BlockPos pos = blockPos(args);
                    if (gameMode.destroyBlock(pos)) {
                        System.out.println("[drops] " + singleplayerServer.getLevel(level.dimension())
                                .getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                                        new net.minecraft.world.phys.AABB(pos))
                                .stream().map(net.minecraft.world.entity.item.ItemEntity::getItem).toList());
                    }
                }
                default -> System.out.println("[client] unknown input: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("[client] cannot do '" + line + "': " + e);
        }
    }

    private static net.minecraft.core.BlockPos blockPos(String[] args) {
        return new net.minecraft.core.BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]));
    }

    // ---- input (GUI-scaled coordinates) ----

    public void moveMouse(double guiX, double guiY) {
        mouseHandler.setPos(guiX * window.getScreenWidth() / window.getGuiScaledWidth(),
                guiY * window.getScreenHeight() / window.getGuiScaledHeight());
    }

    /** A key press: to the open screen (after the screen key event), else 1-9 pick the hotbar slot, else key mappings. */
    public void pressKey(int key) {
        // The scan code is always 0 here.
        KeyEvent event = new KeyEvent(key, 0, modifiers());
        if (screen != null) {
            Screen target = screen;
            ScreenEvent.KeyPressed.Pre pre = NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(target, event));
            if (!pre.isCanceled() && !target.keyPressed(event)) {
                NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(target, event));
            }
        } else if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            // Digit keys pick the hotbar slot directly here; the game goes through its hotbar key
            // mappings, so rebinding those has no effect.
            player.getInventory().setSelectedSlot(key - GLFW.GLFW_KEY_1);
        } else {
            KeyMapping.click(key);
        }
    }

    /** Types the text into the open screen, one character at a time. */
    public void type(String text) {
        if (screen == null) return;
        // Characters go straight to the screen here, without the CharacterTyped screen events the
        // game posts.
        text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, modifiers())));
    }

    /** A click (press and release) at a GUI-scaled position on the open screen. */
    public boolean click(double x, double y, int button) {
        if (screen == null) return false;
        moveMouse(x, y);
        render();
        MouseButtonEvent event = new MouseButtonEvent(x, y, button, modifiers());
        Screen target = screen;
        // The double-click flag is always false and no mouse-button screen events are posted. The
        // game sets the flag for a quick second click and posts ScreenEvent.MouseButtonPressed
        // around the click.
        boolean handled = target.mouseClicked(event, false);
        target.mouseReleased(event);
        return handled;
    }

    /** A letter, a digit or a GLFW key name (ESCAPE, ENTER, TAB, BACKSPACE, DELETE, SPACE, LEFT, RIGHT, UP, DOWN, HOME, END). */
    private static int keyCode(String name) {
        if (name.length() == 1) return name.charAt(0);
        return switch (name) {
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "DELETE" -> GLFW.GLFW_KEY_DELETE;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private int modifiers() {
        return (shiftDown ? 1 : 0) | (controlDown ? 2 : 0) | (altDown ? 4 : 0);
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    public boolean hasControlDown() {
        return controlDown;
    }

    public boolean hasAltDown() {
        return altDown;
    }

    // ---- what the mod reads ----

    public Window getWindow() {
        return window;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    @Nullable
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }
}
