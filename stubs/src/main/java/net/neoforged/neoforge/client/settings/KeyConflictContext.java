// Stand-in for NeoForge's KeyConflictContext: only what nexus_systems calls; active by whether a screen is open.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    GUI {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance() != null && Minecraft.getInstance().screen != null;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance() != null && Minecraft.getInstance().screen == null;
        }
    }
}
