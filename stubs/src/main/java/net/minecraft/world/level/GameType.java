// Stand-in for Minecraft's GameType: only what nexus_systems calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    /**
     * The game also has ADVENTURE and SPECTATOR.
     */
    CREATIVE;

    public boolean isCreative() {
        return this == CREATIVE;
    }
}
