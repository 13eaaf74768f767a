// Stand-in for Minecraft's redstone Orientation: only what nexus_systems calls.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The direction an update travels (from the source toward the block told) and the up side. */
public record Orientation(Direction front) {
}
