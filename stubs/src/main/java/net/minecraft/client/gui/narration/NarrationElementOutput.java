// Stand-in for Minecraft's NarrationElementOutput: only what nexus_systems calls (nothing is narrated).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
