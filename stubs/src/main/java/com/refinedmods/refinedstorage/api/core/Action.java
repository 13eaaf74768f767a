// Stand-in for Refined Storage's Action: only what nexus_systems uses.
package com.refinedmods.refinedstorage.api.core;

public enum Action {
    SIMULATE,
    EXECUTE
}
