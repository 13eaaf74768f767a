// Stand-in for Refined Storage's ResourceKey: only what nexus_systems needs.
package com.refinedmods.refinedstorage.api.resource;

/** A kind of resource (an item or a fluid with components); equal keys are the same kind. */
public interface ResourceKey {
}
