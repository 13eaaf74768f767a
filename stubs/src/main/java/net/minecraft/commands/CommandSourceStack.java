// Stand-in for Minecraft's CommandSourceStack: who runs a command (here a player), with its permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final CommandSource source;
    private final @Nullable Entity entity;
    private final PermissionSet permissions;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, @Nullable Entity entity, PermissionSet permissions, boolean silent) {
        this.source = source;
        this.entity = entity;
        this.permissions = permissions;
        this.silent = silent;
    }

    /** A player's source with the player's permissions; messages go to the player's chat. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player::sendSystemMessage, player, player.permissions(), false);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, entity, permissions, true);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        // The informAdmins flag is ignored here, while Minecraft also sends the message to
        // operators when it is true.
        if (!silent) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }
}
