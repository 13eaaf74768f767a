// Stand-in for NeoForge's ServerLifecycleHooks: only what nexus_systems calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ServerLifecycleHooks {
    @Nullable
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the server when it starts, cleared when it stops. */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}
