// Stand-in for Minecraft's OverlayTexture: only what nexus_systems calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0xA0000;

    private OverlayTexture() {}
}
