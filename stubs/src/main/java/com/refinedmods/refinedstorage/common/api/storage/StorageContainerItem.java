// Stand-in for Refined Storage's StorageContainerItem: only what nexus_systems calls.
package com.refinedmods.refinedstorage.common.api.storage;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** An item (a storage disk) that holds a storage in its level's repository. */
public interface StorageContainerItem {
    Optional<SerializableStorage> resolve(StorageRepository storageRepository, ItemStack stack);
}
