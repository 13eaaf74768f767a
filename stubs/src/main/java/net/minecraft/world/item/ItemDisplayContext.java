// Stand-in for Minecraft's ItemDisplayContext: only what nexus_systems calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * Only four of the game's contexts; the hand and head views are absent.
     */
    NONE, GUI, GROUND, FIXED
}
