// Stand-in for Minecraft's WorldOpenFlows: only what nexus_systems calls. The host has one world and no world
// generation, so a fresh level is that world (its settings and options unused), made and joined by the host.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** Host: makes its world and joins it as the client's player. */
    public static Runnable openWorld = () -> {};

    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, ?> dimensions, Screen parent) {
        openWorld.run();
    }
}
