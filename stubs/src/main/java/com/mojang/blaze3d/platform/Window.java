// Stand-in for Minecraft's Window: only what nexus_systems calls; a fixed size at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private int screenWidth = 1280;
    private int screenHeight = 720;
    private int guiScale = 2;

    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getGuiScaledWidth() { return screenWidth / guiScale; }
    public int getGuiScaledHeight() { return screenHeight / guiScale; }
    public int getGuiScale() { return guiScale; }

    public void setSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
