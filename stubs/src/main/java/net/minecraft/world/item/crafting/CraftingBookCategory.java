// Stand-in for Minecraft's CraftingBookCategory: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

/**
 * Lacks the serialized names and codec that Minecraft's enum carries.
 */
public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
