// Stand-in for Minecraft's RenderTarget: only what nexus_systems calls (nothing is drawn).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /**
     * This size is fixed, while Minecraft's follows the framebuffer it allocates.
     */
    public int width = 854;
    public int height = 480;
}
