// Stand-in for Refined Storage's disk storage: resources of one storage type up to a capacity.
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageType;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LimitedStorage implements SerializableStorage {
    private final StorageType type;
    private final long capacity;
    private final Map<ResourceKey, Long> amounts = new LinkedHashMap<>();
    private long stored;

    public LimitedStorage(StorageType type, long capacity) {
        this.type = type;
        this.capacity = capacity;
    }

    @Override
    public StorageType getType() {
        return type;
    }

    private boolean fits(ResourceKey resource) {
        return type == StorageHost.ITEM ? resource instanceof ItemResource : resource instanceof FluidResource;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // Amounts of zero or less give 0 here, where Refined Storage's storages throw
        // IllegalArgumentException.
        if (amount <= 0 || !fits(resource)) return 0;
        long in = Math.min(amount, capacity - stored);
        if (in <= 0) return 0;
        if (action == Action.EXECUTE) {
            amounts.merge(resource, in, Long::sum);
            stored += in;
        }
        return in;
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        // A zero or negative amount gives 0 here too, without the exception Refined Storage
        // throws.
        long out = Math.min(amount, amounts.getOrDefault(resource, 0L));
        if (out <= 0) return 0;
        if (action == Action.EXECUTE) {
            long left = amounts.get(resource) - out;
            if (left == 0) amounts.remove(resource); else amounts.put(resource, left);
            stored -= out;
        }
        return out;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        List<ResourceAmount> out = new ArrayList<>();
        amounts.forEach((r, a) -> out.add(new ResourceAmount(r, a)));
        return out;
    }
}
