package dev.nexus.core.chemical;

import java.util.function.Consumer;

/**
 * Implemented by grid nodes that front chemical storage.
 */
public interface ChemicalStorageProvider {

    /**
     * A provider may offer several storages, and the network keeps only the first storage seen for
     * each identity.
     */
    void provideChemicalStorages(Consumer<IChemicalStorage> sink);
}
