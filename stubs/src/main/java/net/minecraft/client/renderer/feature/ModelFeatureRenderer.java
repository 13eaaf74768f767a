// Stand-in for Minecraft's ModelFeatureRenderer: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {}
}
