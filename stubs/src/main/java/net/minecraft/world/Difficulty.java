// Stand-in for Minecraft's Difficulty: only what nexus_systems calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
