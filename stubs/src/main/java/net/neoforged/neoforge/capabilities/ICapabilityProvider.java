// Stand-in for NeoForge's ICapabilityProvider: only what nexus_systems calls.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
