// Stand-in for Refined Storage's ResourceAmount: only what nexus_systems calls.
package com.refinedmods.refinedstorage.api.resource;

public record ResourceAmount(ResourceKey resource, long amount) {
}
