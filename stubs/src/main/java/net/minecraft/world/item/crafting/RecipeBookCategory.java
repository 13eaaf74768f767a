// Stand-in for Minecraft's RecipeBookCategory: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

/** A recipe book tab; only compared by identity here. */
public class RecipeBookCategory {
}
