package dev.nexus.menu;

import net.minecraft.server.level.ServerPlayer;

/**
 * A menu that accepts text input sent by the client.
 */
public interface TextInputMenu {
    /**
     * Applies the text the player sent for the input with the given index.
     */
    void setText(ServerPlayer player, int index, String text);
}
