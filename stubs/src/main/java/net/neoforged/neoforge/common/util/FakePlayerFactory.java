// Stand-in for NeoForge's FakePlayerFactory: only what nexus_systems calls.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    /**
     * Entries go only when a level is garbage collected; NeoForge drops them when the level
     * unloads.
     */
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new WeakHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    /** One fake player per level and profile. */
    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new java.util.HashMap<>())
                .computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }
}
