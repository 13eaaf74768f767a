// Stand-in for Minecraft's SavedData: only what nexus_systems calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    /** Nothing is saved here, so the flag is not kept. */
    public void setDirty() {
    }

    public void setDirty(boolean dirty) {
    }
}
