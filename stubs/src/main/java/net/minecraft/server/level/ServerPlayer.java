// Stand-in for Minecraft's ServerPlayer: only what nexus_systems calls, plus the links to a client.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;

/** A player on the server: a connected one, or a game test's mock or a machine's fake player. */
public class ServerPlayer extends Player {
    /**
     * Those who hear what reaches a player's client: chat and overlay lines, menus opened and
     * closed. The host prints messages; a running client opens the client menu and screen.
     */
    public static final List<ClientLink> CLIENT_LINKS = new CopyOnWriteArrayList<>();

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        this(server, level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** A command source for this player, with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(this);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        // Messages reach only the registered links rather than a network connection, so with no
        // links nothing is shown.
        for (ClientLink link : CLIENT_LINKS) link.message(this, message, overlay);
    }

    @Override
    protected void menuOpened(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData) {
        for (ClientLink link : CLIENT_LINKS) {
            link.menuOpened(this, menu, title, new RegistryFriendlyByteBuf(extraData.copy(), extraData.registryAccess()));
        }
    }

    @Override
    public void closeContainer() {
        boolean open = containerMenu != inventoryMenu;
        super.closeContainer();
        // Links hear of a close only when a menu other than the inventory was open; Minecraft
        // sends the close packet to the client in every case.
        if (open) for (ClientLink link : CLIENT_LINKS) link.menuClosed(this);
    }

    /** What reaches the client of a player. */
    public interface ClientLink {
        default void message(ServerPlayer player, Component message, boolean overlay) {
        }

        /** A server menu opened; {@code extraData} holds the bytes the client menu is made from. */
        default void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData) {
        }

        default void menuClosed(ServerPlayer player) {
        }

        /** The recipe types (OnDatapackSyncEvent) the player's client gets when it joins. */
        default void recipesSynced(ServerPlayer player, java.util.Set<net.minecraft.world.item.crafting.RecipeType<?>> types) {
        }
    }
}
