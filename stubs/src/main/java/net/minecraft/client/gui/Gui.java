// Stand-in for Minecraft's Gui (the in-game HUD): only what nexus_systems calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
