// Stand-in for Minecraft's MouseHandler: only what nexus_systems calls; the cursor in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    /**
     * Only this moves it, not window callbacks.
     */
    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
