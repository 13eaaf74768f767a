// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the server), with its permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final CommandSource source;
    private final @Nullable Entity entity;
    private final @Nullable ServerLevel level;
    private final @Nullable MinecraftServer server;
    private final PermissionSet permissions;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, @Nullable Entity entity, @Nullable ServerLevel level,
                              @Nullable MinecraftServer server, PermissionSet permissions, boolean silent) {
        this.source = source;
        this.entity = entity;
        this.level = level;
        this.server = server;
        this.permissions = permissions;
        this.silent = silent;
    }

    /** A player's source with the player's permissions; messages go to the player's chat. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player::sendSystemMessage, player, player.level(), player.getServer(),
                player.permissions(), false);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, entity, level, server, permissions, true);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(source, entity, level, server, newPermissions, silent);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public boolean hasPermission(int level) {
        return permissions.hasPermission(new net.minecraft.server.permissions.Permission.HasCommandLevel(PermissionLevel.byId(level)));
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public @Nullable ServerLevel getLevel() {
        return level;
    }

    public @Nullable MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent && source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
        }
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
