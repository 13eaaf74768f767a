// Stand-in for Minecraft's DimensionDataStorage: the saved data of one server, kept in memory.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Only a new instance is built here, while Minecraft first tries to load the saved file
        // with the codec.
        return (T) cache.computeIfAbsent(type.id(), id -> type.constructor().get());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type.id());
    }

    public synchronized void set(SavedDataType<?> type, SavedData data) {
        cache.put(type.id(), data);
    }
}
