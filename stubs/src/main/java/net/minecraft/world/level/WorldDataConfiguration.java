// Stand-in for Minecraft's WorldDataConfiguration: only what nexus_systems calls.
package net.minecraft.world.level;

public record WorldDataConfiguration(String name) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("default");
}
