// Stand-in for NeoForge's BlockCapabilityCache: only what nexus_systems calls.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers a capability found at one position; the level drops it (and tells the listener) when
 * the block or block entity there changes.
 */
public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable invalidationListener;
    private final Runnable onInvalidate = this::invalidate;
    private boolean cacheValid;
    @Nullable
    private T cached;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
                                 BooleanSupplier isValid, Runnable invalidationListener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
        this.isValid = isValid;
        this.invalidationListener = invalidationListener;
        level.registerCapabilityListener(this.pos, onInvalidate);
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context) {
        return create(capability, level, pos, context, () -> true, () -> { });
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
                                                           BooleanSupplier isValid, Runnable invalidationListener) {
        return new BlockCapabilityCache<>(capability, level, pos, context, isValid, invalidationListener);
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    public C context() {
        return context;
    }

    @Nullable
    public T getCapability() {
        if (!cacheValid) {
            // An unloaded position is remembered as null until the next invalidation. NeoForge
            // instead leaves the cache invalid and looks again on the next call.
            cached = level.isLoaded(pos) ? level.getCapability(capability, pos, context) : null;
            cacheValid = true;
        }
        return cached;
    }

    private void invalidate() {
        if (!isValid.getAsBoolean()) return;
        cacheValid = false;
        cached = null;
        invalidationListener.run();
    }
}
