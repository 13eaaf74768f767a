/*
 * Keeps one server and client for all the tests and gives them shared helpers: the player, typed
 * commands, paired server and client ticks, a move to a free area, a Drive with its network, and
 * runs of registered game tests. Every helper reaches the server through server(), so whichever
 * call comes first also places the player at z -2047.5, once. The static block runs when the class
 * loads, before any server start. The world and the player carry over between tests, so elsewhere
 * restores what it changes and callers clear the blocks they place.
 */
package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.registry.NexusBlocks;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.GameTestRunner;
import standin.Host;

/** The mod as the host example starts it: one server (with the client) for every test of the run. */
final class Hosted {
    private Hosted() {
    }

    /**
     * Set by the first server() call so the player is moved only once; later moves are undone by
     * whoever makes them.
     */
    private static boolean placed;

    static {
        // Each run starts from the default configs, whatever a run before wrote to their files (an order's recent items).
        try {
            // Paths are relative to the working directory; a file that is not there is no error,
            // since deleteIfExists just returns false.
            Files.deleteIfExists(Path.of("run", "config", "nexus_systems-client.toml"));
            Files.deleteIfExists(Path.of("run", "world", "serverconfig", "nexus_systems-server.toml"));
        } catch (IOException e) {
            // A failed delete stops the class from loading, so every test using Hosted fails
            // instead of running on old configs.
            throw new UncheckedIOException(e);
        }
    }

    /** The server; the player stands well away from the spaces the game-test runner uses (from x, z = 0 on). */
    static MinecraftServer server() {
        MinecraftServer server = Host.start(true);
        if (!placed) {
            placed = true;
            // get(0) needs at least one player on the list already; with none it throws.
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
            // Server first, then client, in each round, so the client sees what that server tick
            // sent; 20 rounds make one second of game time.
            server().tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** Runs the body with the player (server and client) at x, z 4000 (off the game tests' row), hand empty; puts it back. */
    static void elsewhere(double x, Runnable body) {
        ServerPlayer player = player();
        Minecraft mc = Minecraft.getInstance();
        // Saved before the move so the finally block can restore them even when the body fails an
        // assertion.
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        ItemStack held = player.getMainHandItem();
        player.setPos(x, 64, 4000.5);
        mc.player.setPos(x, 64, 4000.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            body.run();
        } finally {
            // Any screen the body left open is closed before the next test.
            mc.player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            player.setPos(px, py, pz);
            mc.player.setPos(px, py, pz);
        }
    }

    /** The client input for a right click on that face of the block. */
    static String use(BlockPos pos, Direction face) {
        // For example pos (3, 64, -2) and NORTH give "use 3 64 -2 north".
        return "use " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + face.getSerializedName();
    }

    /** A Drive at the position with the cell (if any) in its first slot; its network. */
    static Network drive(Level level, BlockPos at, ItemStack cell) {
        level.setBlockAndUpdate(at, NexusBlocks.DRIVE.get().defaultBlockState());
        // The block is set first so the Drive's block entity exists for the cast; an empty cell
        // leaves the slots untouched.
        if (!cell.isEmpty()) ((DriveBlockEntity) level.getBlockEntity(at)).cells().setStackInSlot(0, cell);
        // One tick before find, so the new Drive is on a network when it is looked up.
        ticks(1);
        return NetworkManager.find(level, at);
    }

    /** Runs the named registered game tests on the host's runner; all of them must pass. */
    static void gameTests(String... names) {
        // run returns the count of failed tests; the message lists the names asked for, not the
        // ones that failed.
        assertEquals(0, GameTestRunner.run(server(), Host.gameTests().tests(), List.of(names)),
                "failed game tests among " + List.of(names));
    }
}
