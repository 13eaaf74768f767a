// Stand-in for Minecraft's ChatComponent: only what nexus_systems calls; keeps and prints client messages.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        // Never trimmed, unlike Minecraft's chat, which keeps a hundred.
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public List<Component> messages() {
        return messages;
    }
}
