// Stand-in for FML's ModList: the mods the host has loaded (optional mods are absent unless a test loads one).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Host side: marks a mod as loaded (the host's own mod, or an optional mod a test brings in). */
    public synchronized ModContainer add(ModContainer container) {
        mods.put(container.getModId(), container);
        return container;
    }

    /** Host side: takes a mod out again (a test that loaded an optional mod puts things back). */
    public synchronized void remove(String modId) {
        mods.remove(modId);
    }

    public synchronized int size() {
        return mods.size();
    }
}
