// Stand-in for Minecraft's RecipeAccess: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

/** What a level answers for recipeAccess(): the server's RecipeManager, or a client's view. */
public interface RecipeAccess {
}
