// Stand-in for Minecraft's Rarity: only what nexus_systems calls.
package net.minecraft.world.item;

/**
 * Bare constants; Minecraft's Rarity also gives each one a chat color.
 */
public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
