// Stand-in for Minecraft's Window: only what nexus_systems calls; a fixed size at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * This size and scale are fixed, while Minecraft's follow the real window.
     */
    private final int screenWidth = 1280;
    private final int screenHeight = 720;
    private final int guiScale = 2;

    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getGuiScaledWidth() { return screenWidth / guiScale; }
    public int getGuiScaledHeight() { return screenHeight / guiScale; }
}
