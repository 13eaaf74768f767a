// Stand-in for Minecraft's LanguageManager: only what nexus_systems calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        // This stub always gives this value, whatever language is picked.
        return "en_us";
    }
}
