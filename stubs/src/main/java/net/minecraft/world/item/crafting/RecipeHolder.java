// Stand-in for Minecraft's RecipeHolder: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RecipeHolder<?> other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
