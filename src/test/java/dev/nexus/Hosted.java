package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.GameTestRunner;
import standin.Host;

/** The mod as the host example starts it: one server (with the client) for every test of the run. */
final class Hosted {
    private Hosted() {
    }

    private static boolean placed;

    /** The server; the player stands well away from the spaces the game-test runner uses (from x, z = 0 on). */
    static MinecraftServer server() {
        MinecraftServer server = Host.start(true);
        if (!placed) {
            placed = true;
            server.getPlayerList().getPlayers().get(0).setPos(0.5, 64, -2047.5);
        }
        return server;
    }

    static ServerPlayer player() {
        return server().getPlayerList().getPlayers().get(0);
    }

    /** Runs a typed chat command as the player, then a second of ticks. */
    static void command(String line) {
        server().getCommands().performPrefixedCommand(player().createCommandSourceStack(), line);
        ticks(20);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server().tickServer();
            net.minecraft.client.Minecraft.getInstance().tick();
        }
    }

    /** Runs the named registered game tests on the host's runner; all of them must pass. */
    static void gameTests(String... names) {
        assertEquals(0, GameTestRunner.run(server(), Host.gameTests().tests(), List.of(names)),
                "failed game tests among " + List.of(names));
    }
}
