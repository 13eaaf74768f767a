// Stand-in for Minecraft's TriState: only what nexus_systems names and the host's right click reads.
package net.minecraft.util;

public enum TriState {
    TRUE,
    /**
     * This stub has no FALSE constant, which Minecraft's TriState has.
     */
    DEFAULT
}
