// Stand-in for Refined Storage's RefinedStorageApi: only what nexus_systems calls.
package com.refinedmods.refinedstorage.common.api;

import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.storage.StorageType;

import net.minecraft.world.level.Level;

public interface RefinedStorageApi {
    /**
     * A fixed StorageHost here, not Refined Storage's mod-loaded proxy.
     */
    RefinedStorageApi INSTANCE = new com.refinedmods.refinedstorage.common.storage.StorageHost();

    StorageRepository getStorageRepository(Level level);

    StorageType getItemStorageType();

    StorageType getFluidStorageType();
}
