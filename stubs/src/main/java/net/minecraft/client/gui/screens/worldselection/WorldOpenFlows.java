// Stand-in for Minecraft's WorldOpenFlows: only what nexus_systems calls (plain: no world generation, the
// host starts the server itself).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, ?> dimensions, Screen parent) {}
}
