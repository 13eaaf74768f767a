package dev.nexus.core.fluid;

import java.util.function.Consumer;

/**
 * Implemented by network nodes that supply fluid storages to the network.
 */
public interface FluidStorageProvider {
    /**
     * The same storage may be offered by several providers. NetworkFluidStorage keeps only the
     * first one with a given identity().
     */
    void provideFluidStorages(Consumer<IFluidStorage> out);
}
