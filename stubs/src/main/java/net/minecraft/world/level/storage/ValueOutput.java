// Stand-in for Minecraft's ValueOutput: where block entities and others write their saved state.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    /** Writes every key of the tag into this output. */
    void store(CompoundTag tag);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void discard(String key);
}
