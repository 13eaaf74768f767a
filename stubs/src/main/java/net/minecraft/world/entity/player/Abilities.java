// Stand-in for Minecraft's Abilities: only what nexus_systems calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
    public boolean mayBuild = true;
}
