// Stand-in for Minecraft's KeyEvent: only what nexus_systems calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {}
