// Stand-in for Minecraft's TitleScreen: only what nexus_systems calls (an empty screen).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }
}
