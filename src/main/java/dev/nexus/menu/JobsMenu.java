package dev.nexus.menu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * A menu that can send its network's crafting jobs to a player and cancel
 * one of them.
 */
public interface JobsMenu {
    /**
     * Both calls take a ServerPlayer, so they run on the server only.
     */
    void sendJobs(ServerPlayer sp);

    void cancelJob(ServerPlayer sp, BlockPos terminalPos, UUID jobId);
}
