// Stand-in for Minecraft's SoundEvent: a sound's id (nothing is played).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * This stub keeps no fixed range, unlike Minecraft's SoundEvent record.
 */
public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    public Identifier location() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
