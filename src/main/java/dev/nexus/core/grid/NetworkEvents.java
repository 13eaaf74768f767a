/*
 * Connects NetworkManager to NeoForge game-bus events. Each handler filters for ServerLevel and
 * passes work to that level's manager. Ticks and chunk loads and unloads go to the instance from
 * NetworkManager.get, and a level unload calls NetworkManager.forget. The class holds no state of
 * its own, and the private constructor leaves only the static handlers.
 */
package dev.nexus.core.grid;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Game-bus hooks of the network managers: the per-tick network work, chunk (un)loads and level
 * unloads. Registered as a class, so only the static handlers subscribe.
 */
public final class NetworkEvents {

    private NetworkEvents() {}

    /** Once per server tick, after the levels ticked: each level's networks do their tick work. */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // Every loaded server level is visited in turn, and get is asked for each one, even a
        // level with no devices.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            NetworkManager.get(level).tick();
        }
    }

    /** A loaded chunk can complete a network that stopped at its border. */
    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        // Client levels are skipped; network tracking runs only on ServerLevel.
        if (event.getLevel() instanceof ServerLevel level) {
            NetworkManager.get(level).onChunkChanged(event.getChunk().getPos());
        }
    }

    /** An unloaded chunk takes its part of every network passing through it. */
    @SubscribeEvent
    public static void chunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // This is the same call as on load: the manager is given only the chunk position and
            // works out the change itself.
            NetworkManager.get(level).onChunkChanged(event.getChunk().getPos());
        }
    }

    /** An unloaded level's manager and wireless links are dropped. */
    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Client levels never had a manager, so only a ServerLevel is forgotten.
            NetworkManager.forget(level);
        }
    }
}
