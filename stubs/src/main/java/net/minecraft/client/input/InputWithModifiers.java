// Stand-in for Minecraft's InputWithModifiers: only what nexus_systems calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
