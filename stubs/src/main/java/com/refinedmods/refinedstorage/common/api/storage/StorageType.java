// Stand-in for Refined Storage's StorageType: nexus_systems only compares it.
package com.refinedmods.refinedstorage.common.api.storage;

/** The kind of resources a storage holds (items or fluids). */
public interface StorageType {
}
