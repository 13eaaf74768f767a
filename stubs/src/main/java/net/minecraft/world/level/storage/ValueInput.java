// Stand-in for Minecraft's ValueInput: where block entities and others read their saved state.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.HolderLookup;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    String getStringOr(String key, String fallback);

    HolderLookup.Provider lookup();

    /** The keys present in this input. */
    Collection<String> keySet();
}
