// Stand-in for Minecraft's WorldPreset: only what nexus_systems calls (plain: no world generation).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions();
    }
}
