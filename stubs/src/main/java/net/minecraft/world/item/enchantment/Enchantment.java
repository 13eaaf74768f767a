// Stand-in for Minecraft's Enchantment: only what nexus_systems calls.
package net.minecraft.world.item.enchantment;

/** An enchantment is known here only by its registry key; it has no effects of its own. */
public record Enchantment(String name) {
}
