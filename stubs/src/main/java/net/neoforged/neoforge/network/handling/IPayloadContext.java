// Stand-in for NeoForge's IPayloadContext: only what nexus_systems calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** The side a payload arrived on: the receiving player (server player or client player). */
public interface IPayloadContext {
    Player player();

    /** Runs the task on the receiving side's thread; here that is the calling thread. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);
}
