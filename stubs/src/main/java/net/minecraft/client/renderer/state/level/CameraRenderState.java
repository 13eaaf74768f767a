// Stand-in for Minecraft's CameraRenderState: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {}
