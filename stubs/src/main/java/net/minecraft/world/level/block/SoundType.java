// Stand-in for Minecraft's SoundType: only what nexus_systems calls (plain: sounds are never played).
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F);
    public static final SoundType SMALL_AMETHYST_BUD = new SoundType(1.0F, 1.0F);
    public static final SoundType MEDIUM_AMETHYST_BUD = new SoundType(1.0F, 1.0F);
    public static final SoundType LARGE_AMETHYST_BUD = new SoundType(1.0F, 1.0F);

    public final float volume;
    public final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return SoundEvents.METAL_PLACE;
    }

    public SoundEvent getBreakSound() {
        return SoundEvents.METAL_PLACE;
    }
}
