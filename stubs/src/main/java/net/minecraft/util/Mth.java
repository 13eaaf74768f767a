// Stand-in for Minecraft's Mth: only the constants nexus_systems uses.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);

    private Mth() {
    }
}
