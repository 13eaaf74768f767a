// Stand-in for Minecraft's RegistryAccess: here every registry lives in BuiltInRegistries.REGISTRY.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** All registries of the host (built-in and data-driven ones alike). */
    RegistryAccess EMPTY = new RegistryAccess() {
    };

    @Override
    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        // Every instance, EMPTY included, reads the global registry of registries, unlike
        // Minecraft, where EMPTY holds no registries.
        return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.getValue(key.identifier()));
    }

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }
}
