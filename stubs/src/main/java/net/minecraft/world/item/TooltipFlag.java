// Stand-in for Minecraft's TooltipFlag: only what nexus_systems calls.
package net.minecraft.world.item;

/**
 * Minecraft's TooltipFlag also has isCreative; this stub has only isAdvanced.
 */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
