// Stand-in for Minecraft's LocalPlayer: only what nexus_systems calls; the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    /** Closes the open menu here and tells the server, as the close packet would. */
    @Override
    public void closeContainer() {
        clientSideCloseContainer();
        connection.closeContainerOnServer();
    }

    /** Closes the open menu on the client only (the server closed it). */
    public void clientSideCloseContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu = inventoryMenu;
        }
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            // An overlay message is printed to standard output in this stub, unlike Minecraft,
            // which shows it on the action bar above the hotbar.
            System.out.println("[overlay] " + message.getString());
        } else {
            Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
        }
    }
}
