// Stand-in for Minecraft's WorldPresets: only what nexus_systems calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace("flat"));

    private WorldPresets() {
    }
}
