// Stand-in for Minecraft's SoundInstance: only what nexus_systems calls (no sound plays).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {}
