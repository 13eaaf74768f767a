// Stand-in for NeoForge's OnDatapackSyncEvent: only what nexus_systems calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

/** Posted when a player joins (or data reloads): listeners name the recipe types clients get. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    @Nullable
    private final ServerPlayer player;
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendRecipes(RecipeType<?>... types) {
        recipeTypes.addAll(java.util.List.of(types));
    }

    public Set<RecipeType<?>> getRecipeTypesToSend() {
        return recipeTypes;
    }
}
