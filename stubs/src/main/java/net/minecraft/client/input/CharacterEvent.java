// Stand-in for Minecraft's CharacterEvent: one typed character, what the host's typing sends.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
