package dev.nexus.core.storage;

import java.util.function.Consumer;

/**
 * A node that can contribute one or more {@link IStorage} adapters to the network.
 *
 * <p>Adapters are pushed into a sink rather than returned as a {@link java.util.List}.
 */
public interface StorageProvider {
    /**
     * May push no adapters or several. NetworkStorage keeps only the first per identity.
     */
    void provideStorages(Consumer<IStorage> sink);
}
