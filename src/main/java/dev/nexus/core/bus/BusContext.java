package dev.nexus.core.bus;

import dev.nexus.core.grid.Network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * What a bus needs from the host block entity.
 */
public interface BusContext {
    /**
     * Either may be null; the buses shown then do nothing for that call rather than fail.
     */
    @Nullable Level level();
    BlockPos pos();
    Direction face();
    @Nullable Network network();

    /** Flags the host as changed so it gets saved. */
    void markDirty();

    /** Tells the connected grid that the storages this bus provides have changed. */
    void storageLayoutChanged();

    /** False once the host has been removed or unloaded. */
    boolean isAlive();
}
