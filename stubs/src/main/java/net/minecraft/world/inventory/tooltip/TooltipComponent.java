// Stand-in for Minecraft's TooltipComponent: only what nexus_systems calls.
package net.minecraft.world.inventory.tooltip;

/** Extra tooltip content of an item (none here). */
public interface TooltipComponent {
}
