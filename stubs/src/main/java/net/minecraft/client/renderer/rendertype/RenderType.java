// Stand-in for Minecraft's RenderType: only what nexus_systems calls (a name, nothing is drawn).
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {}
