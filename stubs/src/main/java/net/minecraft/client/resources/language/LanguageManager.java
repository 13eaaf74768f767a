// Stand-in for Minecraft's LanguageManager: only what nexus_systems calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }
}
