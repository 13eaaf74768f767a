// Stand-in for Minecraft's Options: only what nexus_systems reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public boolean advancedItemTooltips;
}
