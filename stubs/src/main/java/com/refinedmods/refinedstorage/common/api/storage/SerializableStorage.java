// Stand-in for Refined Storage's SerializableStorage: only what nexus_systems calls.
package com.refinedmods.refinedstorage.common.api.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.Collection;

public interface SerializableStorage {
    StorageType getType();

    long insert(ResourceKey resource, long amount, Action action, Actor actor);

    long extract(ResourceKey resource, long amount, Action action, Actor actor);

    Collection<ResourceAmount> getAll();
}
