// Stand-in for Minecraft's MinecraftServer: only what nexus_systems calls, plus starting the
// levels and the tick the host drives.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The server: an overworld and a nether, the players and the tick. The host makes one with the
 * loaded registries and recipes, calls {@link #start}, then {@link #tick} as often as it likes.
 */
public class MinecraftServer {
    private final RegistryAccess registries;
    private final RecipeManager recipeManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Services services = new Services(new UserNameToIdResolver());
    private final Commands commands;
    private final ServerAdvancementManager advancements = ServerAdvancementManager.load();
    private final long[] tickTimesNanos = new long[100];
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer(RegistryAccess registries, RecipeManager recipeManager, Commands commands) {
        this.registries = registries;
        this.recipeManager = recipeManager;
        this.commands = commands;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD));
        // The server holds only an overworld and a nether, with no end dimension, unlike
        // Minecraft, which also creates the end level.
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER));
    }

    /** Makes this the current server and loads its levels. */
    public void start() {
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    /** Unloads the levels and clears the current server. */
    public void stop() {
        if (!running) return;
        running = false;
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }

    public void tick() {
        tickServer();
    }

    /** One server tick: queued tasks, then tick events around every level's tick (players and their menus included). */
    public void tickServer() {
        long start = System.nanoTime();
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
        tickCount++;
    }

    /** Runs the task at the start of the next tick, on the server's thread. */
    public void execute(Runnable task) {
        // This stub always queues the task until the next runAllTasks, even when called on the
        // ticking thread, unlike Minecraft, whose server runs a task at once when called from its
        // own thread outside a running task.
        tasks.add(task);
    }

    /** Runs the queued tasks (and those they queue). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Services services() {
        return services;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }
}
