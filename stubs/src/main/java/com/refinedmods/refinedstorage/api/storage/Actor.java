// Stand-in for Refined Storage's Actor: only what nexus_systems uses.
package com.refinedmods.refinedstorage.api.storage;

/** Who moves resources; EMPTY is nobody in particular. */
public interface Actor {
    Actor EMPTY = new Actor() {};
}
