// Stand-in for Minecraft's WeatherData: plain weather values of a level.
package net.minecraft.world.level.saveddata;

public class WeatherData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    public void setClearWeatherTime(int ticks) {
        this.clearWeatherTime = ticks;
    }

    public int getRainTime() {
        return rainTime;
    }

    public void setRainTime(int ticks) {
        this.rainTime = ticks;
    }

    public int getThunderTime() {
        return thunderTime;
    }

    public void setThunderTime(int ticks) {
        this.thunderTime = ticks;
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

    /** One tick: the timers count down; the stand-in never changes the weather by itself. */
    public void tick() {
        if (clearWeatherTime > 0) clearWeatherTime--;
        if (rainTime > 0) rainTime--;
        if (thunderTime > 0) thunderTime--;
    }
}
