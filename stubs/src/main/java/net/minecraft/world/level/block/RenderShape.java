// Stand-in for Minecraft's RenderShape: only what nexus_systems calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
