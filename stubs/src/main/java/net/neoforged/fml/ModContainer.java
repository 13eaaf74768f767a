// Stand-in for FML's ModContainer: one loaded mod, its info and configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final ModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName) {
        this.info = new ModInfo(modId, displayName);
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    /**
     * This stub only adds the spec to the list, so no config file is created, read or bound to the
     * spec, whereas FML tracks a registered config and loads its file into the spec.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** What mods.toml says about a mod. */
    public static final class ModInfo {
        private final String modId;
        private final String displayName;

        ModInfo(String modId, String displayName) {
            this.modId = modId;
            this.displayName = displayName;
        }

        public String getModId() {
            return modId;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
