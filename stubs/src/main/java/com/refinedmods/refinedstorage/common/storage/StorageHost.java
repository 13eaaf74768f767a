// Stand-in for Refined Storage's API implementation: each level's storage repository and the two storage types.
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.storage.StorageType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class StorageHost implements RefinedStorageApi {
    public static final StorageType ITEM = new StorageType() {
        @Override public String toString() { return "item"; }
    };
    public static final StorageType FLUID = new StorageType() {
        @Override public String toString() { return "fluid"; }
    };

    private final Map<Level, Repository> repositories = new WeakHashMap<>();

    @Override
    public synchronized StorageRepository getStorageRepository(Level level) {
        return repositories.computeIfAbsent(level, l -> new Repository());
    }

    @Override
    public StorageType getItemStorageType() {
        return ITEM;
    }

    @Override
    public StorageType getFluidStorageType() {
        return FLUID;
    }

    /** A level's storages by id; {@code changes} counts the writes reported through markAsChanged. */
    public static final class Repository implements StorageRepository {
        private final Map<UUID, SerializableStorage> storages = new HashMap<>();
        public int changes;

        public Optional<SerializableStorage> get(UUID id) {
            return Optional.ofNullable(storages.get(id));
        }

        public void set(UUID id, SerializableStorage storage) {
            storages.put(id, storage);
        }

        @Override
        public void markAsChanged() {
            // Only counts calls in this stub, whereas Refined Storage's repository marks its saved
            // level data dirty so the storages are written when the level saves.
            changes++;
        }
    }
}
