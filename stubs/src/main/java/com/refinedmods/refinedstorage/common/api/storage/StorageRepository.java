// Stand-in for Refined Storage's StorageRepository: only what nexus_systems calls.
package com.refinedmods.refinedstorage.common.api.storage;

/** The level's storages, by id; disks point into it. */
public interface StorageRepository {
    void markAsChanged();
}
