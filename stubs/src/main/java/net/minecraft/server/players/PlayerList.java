// Stand-in for Minecraft's PlayerList: only what nexus_systems calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.jetbrains.annotations.Nullable;

/** The players connected to the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Adds a connected player and puts its name in the server's name cache. */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        server.services().nameToIdCache().add(new NameAndId(player.getGameProfile()));
        player.level().addNewPlayer(player);
        // The recipe types the mods name go to the joining player's client.
        var sync = NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        // Recipe types reach only the registered links; Minecraft sends them over the joining
        // player's connection.
        for (ServerPlayer.ClientLink link : ServerPlayer.CLIENT_LINKS) link.recipesSynced(player, sync.getRecipeTypesToSend());
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        // Nothing is saved on removal, unlike Minecraft, which writes the player's data when they
        // leave.
        player.level().removePlayerImmediately(player);
    }

    @Nullable
    public ServerPlayer getPlayer(@Nullable UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }
}
