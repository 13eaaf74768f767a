// Stand-in for Refined Storage's ItemResource: only what nexus_systems calls.
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemResource(Item item, DataComponentPatch components) implements ResourceKey {
    public ItemStack toItemStack() {
        return toItemStack(1);
    }

    public ItemStack toItemStack(long amount) {
        return new ItemStack(item, (int) amount, components);
    }
}
