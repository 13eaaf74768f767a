// Stand-in for Minecraft's SlotDisplayContext: only what nexus_systems calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Where a slot display is resolved: the level. */
public record SlotDisplayContext(@Nullable Level level) {
    public static SlotDisplayContext fromLevel(@Nullable Level level) {
        return new SlotDisplayContext(level);
    }
}
