// Stand-in for Minecraft's Commands: the server's command dispatcher, plus the builder helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The host's own commands: only the /time set noon and midnight that the mod's dev showcase runs. */
    public Commands() {
        LiteralArgumentBuilder<CommandSourceStack> set = literal("set");
        for (Map.Entry<String, Long> time : Map.of("noon", 6000L, "midnight", 18000L).entrySet()) {
            set.then(literal(time.getKey()).executes(ctx -> {
                // The server is reached through the player, so in this stub only a player's source
                // can run it, unlike Minecraft, where any source with the level can.
                for (ServerLevel level : ctx.getSource().getPlayerOrException().level().getServer().getAllLevels()) {
                    level.setDayTime(time.getValue());
                }
                // No feedback is sent and the result is always 1, where Minecraft reports the new
                // time and returns it.
                return 1;
            }));
        }
        dispatcher.register(literal("time").requires(hasPermission(LEVEL_GAMEMASTERS)).then(set));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        Permission need = new Permission.HasCommandLevel(PermissionLevel.values()[level]);
        return source -> source.permissions().hasPermission(need);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading slash is dropped); a failure is sent to the source as a message. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
