// Stand-in for NeoForge's TicketController: only what nexus_systems calls (plain: tickets are recorded).
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class TicketController {
    private final Identifier id;

    /**
     * The callback is dropped, so it never runs; NeoForge calls it at load to validate saved
     * tickets.
     */
    public TicketController(Identifier id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    /** Adds or removes this controller's ticket for a chunk, owned by a block position. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return level.forceChunk(this, owner, chunkX, chunkZ, add, ticking);
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper helper);
    }

    /** What a validation callback may do with the tickets found at load. */
    public interface TicketHelper {
    }
}
