// Stand-in for Minecraft's ClientPacketListener: only what nexus_systems calls, plus the in-process link from
// the server side: menus opened and closed for the client's player, and block changes of its level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class ClientPacketListener implements ClientGamePacketListener, ServerPlayer.ClientLink, ServerLevel.ClientSync {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final Connection connection = new Connection();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** Makes the client level and player, copies the server level into it and starts listening. */
    public void join() {
        ServerLevel from = serverPlayer.level();
        ClientLevel level = new ClientLevel(from.dimension(), from.dimensionType(), from.registryAccess());
        LocalPlayer player = new LocalPlayer(level, serverPlayer.getGameProfile(), this);
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        level.players.add(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(serverPlayer);
        // The whole level is copied block by block at join, where Minecraft's client fills its
        // level from chunk packets.
        for (BlockPos pos : from.nonAirPositions()) {
            level.setBlock(pos, from.getBlockState(pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        for (BlockEntity be : from.blockEntities()) {
            BlockEntity mine = level.getBlockEntity(be.getBlockPos());
            if (mine != null) {
                mine.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                        be.getUpdateTag(level.registryAccess())));
            }
        }
        NetworkRegistry.connect(serverPlayer, player);
        ServerLevel.clientSync = this;
        ServerPlayer.CLIENT_LINKS.add(this);
        // Posted once at join with the server's whole recipe map, where NeoForge fires it when
        // recipes arrive from the server.
        NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(serverPlayer.getServer().getRecipeManager().recipeMap()));
    }

    /** Stops listening: what {@link #join} connected is disconnected. */
    public void leave() {
        NetworkRegistry.connect(null, null);
        ServerLevel.clientSync = null;
        ServerPlayer.CLIENT_LINKS.remove(this);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        // A fresh list of new PlayerInfo on each call, read straight from the server's player
        // list; Minecraft's returns the entries it keeps from player-info packets.
        List<PlayerInfo> out = new ArrayList<>();
        for (ServerPlayer sp : serverPlayer.getServer().getPlayerList().getPlayers()) {
            out.add(new PlayerInfo(sp.getGameProfile()));
        }
        return out;
    }

    // ---- from the client to the server ----

    /** The close packet: the server player's menu closes (the client has closed its own already). */
    public void closeContainerOnServer() {
        serverPlayer.closeContainer();
    }

    // ---- from the server to the client ----

    @Override
    public void message(ServerPlayer player, Component message, boolean overlay) {}

    /** The open-screen packet: the client menu from the same extra data, kept in sync, and its screen. */
    @Override
    public void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData) {
        LocalPlayer local = minecraft.player;
        if (player != serverPlayer || local == null || menu.getType() == null) return;
        AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, local.getInventory(), extraData);
        local.containerMenu = clientMenu;
        menu.setSynchronizer(ContainerSynchronizer.to(clientMenu));
        Screen screen = MenuScreens.create(menu.getType(), clientMenu, local.getInventory(), title);
        if (screen == null) {
            System.out.println("[screen] no screen registered for " + menu.getType());
            local.closeContainer();
            return;
        }
        minecraft.setScreen(screen);
    }

    /** The close packet from the server (printed as an opening is). */
    @Override
    public void menuClosed(ServerPlayer player) {
        LocalPlayer local = minecraft.player;
        if (player == serverPlayer && local != null && local.containerMenu != local.inventoryMenu) {
            if (minecraft.screen != null) {
                System.out.println("[screen] " + minecraft.screen.getClass().getSimpleName() + " closed");
            }
            local.clientSideCloseContainer();
        }
    }

    /** A block change of the server level: the state, then the block entity's data packet if it sends one. */
    @Override
    public void blockChanged(ServerLevel from, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity) {
        ClientLevel level = minecraft.level;
        if (level == null || from.dimension() != level.dimension()) return;
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (blockEntity != null) {
            Packet<ClientGamePacketListener> packet = blockEntity.getUpdatePacket();
            if (packet != null) {
                packet.handle(this);
            }
        }
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        BlockEntity be = level.getBlockEntity(packet.getPos());
        if (be != null && be.getType() == packet.getType()) {
            be.onDataPacket(connection, TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    packet.getTag()));
        }
    }
}
