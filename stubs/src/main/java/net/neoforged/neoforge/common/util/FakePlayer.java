// Stand-in for NeoForge's FakePlayer: only what nexus_systems calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player no client stands behind: machines act through it. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    /**
     * The only override; NeoForge's also ignores ticks, damage and death.
     */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
    }
}
