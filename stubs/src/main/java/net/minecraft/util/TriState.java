// Stand-in for Minecraft's TriState: only what nexus_systems names.
package net.minecraft.util;

public enum TriState {
    TRUE
}
