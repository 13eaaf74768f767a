// Stand-in for Minecraft's SoundManager: only what nexus_systems calls (no sound plays).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /**
     * This stub plays nothing.
     */
    public void play(SoundInstance sound) {}
}
