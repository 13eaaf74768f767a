// Stand-in for Minecraft's WeatherData: plain weather values of a level.
package net.minecraft.world.level.saveddata;

public class WeatherData {
    private boolean raining;
    private boolean thundering;

    /** The stand-in never changes the weather by itself, so the clear window is not kept. */
    public void setClearWeatherTime(int ticks) {
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }
}
