// Stand-in for Minecraft's SoundType: only what nexus_systems calls (plain: sounds are never played).
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType AMETHYST_CLUSTER = new SoundType();
    public static final SoundType SMALL_AMETHYST_BUD = new SoundType();
    public static final SoundType MEDIUM_AMETHYST_BUD = new SoundType();
    public static final SoundType LARGE_AMETHYST_BUD = new SoundType();

    /**
     * Every type returns the metal place sound for both placing and breaking, unlike Minecraft,
     * where each type has its own sounds, volume and pitch.
     */
    public SoundEvent getPlaceSound() {
        return SoundEvents.METAL_PLACE;
    }

    public SoundEvent getBreakSound() {
        return SoundEvents.METAL_PLACE;
    }
}
