// Stand-in for Refined Storage's storage disk item: a reference to a storage in its level's repository.
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.storage.StorageType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** A disk gets its storage (of its type and capacity) the first time it ticks in a server level. */
public class StorageDiskItem extends Item implements StorageContainerItem {
    /** The id of the disk's storage in the level's repository. */
    public static final DataComponentType<UUID> STORAGE_REFERENCE = DataComponentType.<UUID>builder().build();

    private final StorageType type;
    private final long capacity;

    public StorageDiskItem(Properties properties, StorageType type, long capacity) {
        super(properties.stacksTo(1));
        this.type = type;
        this.capacity = capacity;
    }

    @Override
    public Optional<SerializableStorage> resolve(StorageRepository repository, ItemStack stack) {
        UUID id = stack.get(STORAGE_REFERENCE);
        // Only a StorageHost.Repository can resolve a disk here, and any other StorageRepository
        // gives empty, whereas Refined Storage looks the disk's id up in whatever repository it is
        // given.
        return id == null || !(repository instanceof StorageHost.Repository repo) ? Optional.empty() : repo.get(id);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        if (stack.has(STORAGE_REFERENCE)) return;
        UUID id = UUID.randomUUID();
        StorageHost.Repository repo = (StorageHost.Repository) RefinedStorageApi.INSTANCE.getStorageRepository(level);
        repo.set(id, new LimitedStorage(type, capacity));
        stack.set(STORAGE_REFERENCE, id);
        repo.markAsChanged();
    }
}
