// Stand-in host part: runs the game tests the mod registered, each in its own space of the overworld.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class GameTestRunner {
    /** Tests stand this far apart along x, so no test reaches another's space. */
    private static final int SPACING = 1024;
    /** Room left around a structure that is cleared after its test (tests may build past its edge). */
    private static final int MARGIN = 16;
    private static final int Y = 64;

    private GameTestRunner() {}

    /**
     * Runs the registered tests whose id (or id path) is in {@code names}, or all when it is empty,
     * batch by batch with the batch's setup and teardown; prints each failure and the closing count.
     * Returns the number of failures.
     */
    public static int run(MinecraftServer server, Map<Identifier, GameTestInstance> tests, List<String> names) {
        ServerLevel level = server.overworld();
        Map<Holder<TestEnvironmentDefinition<?>>, List<Map.Entry<Identifier, GameTestInstance>>> batches =
                new LinkedHashMap<>();
        for (Map.Entry<Identifier, GameTestInstance> e : tests.entrySet()) {
            if (names.isEmpty() || names.stream().anyMatch(n -> n.toLowerCase(Locale.ROOT).equals(e.getKey().toString())
                    || n.toLowerCase(Locale.ROOT).equals(e.getKey().getPath()))) {
                batches.computeIfAbsent(e.getValue().info().environment(), b -> new ArrayList<>()).add(e);
            }
        }
        int passed = 0;
        int failed = 0;
        int index = 0;
        for (var batch : batches.entrySet()) {
            @SuppressWarnings("unchecked")
            TestEnvironmentDefinition<Object> env = (TestEnvironmentDefinition<Object>) batch.getKey().value();
            Object saved;
            try {
                saved = env.setup(level);
            } catch (RuntimeException | Error e) {
                for (var test : batch.getValue()) {
                    report(test.getKey(), new IllegalStateException("batch setup failed", e));
                    failed++;
                }
                continue;
            }
            // Tests run one after another, each ticking the whole server until it is done, whereas
            // vanilla Minecraft runs the tests of a batch side by side.
            for (var test : batch.getValue()) {
                // The rotation and retry settings of the test data are not used in this stub,
                // unlike vanilla Minecraft, which rotates the structure and can run a test again.
                Throwable failure = runOne(server, level, test.getValue(), new BlockPos(index++ * SPACING, Y, 0));
                if (failure == null) {
                    passed++;
                } else {
                    report(test.getKey(), failure);
                    // Every failure counts toward the result here, whereas vanilla Minecraft tells
                    // required tests from optional ones.
                    failed++;
                }
            }
            try {
                env.teardown(level, saved);
            } catch (RuntimeException | Error e) {
                System.out.println("FAIL batch teardown " + batch.getKey() + ": " + e);
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    /** Runs one test at {@code origin}; null when it passed, else why it failed. */
    private static Throwable runOne(MinecraftServer server, ServerLevel level, GameTestInstance test, BlockPos origin) {
        // Only the structure's size is read, from a JSON file, and none of its blocks are placed,
        // so each test starts in empty space; vanilla Minecraft loads the structure template and
        // builds it before the test.
        int[] size = structureSize(test.info().structure());
        if (size == null) {
            return new IllegalStateException("no structure " + test.info().structure());
        }
        GameTestHelper helper = new GameTestHelper(level, origin, test.info().maxTicks());
        try {
            for (int i = 0; i < test.info().setupTicks(); i++) {
                server.tickServer();
            }
            test.run(helper);
        } catch (RuntimeException | Error e) {
            helper.fail(e);
        }
        while (!helper.isDone()) {
            try {
                server.tickServer();
            } catch (RuntimeException | Error e) {
                helper.fail(e);
                break;
            }
            helper.tickTest();
        }
        for (ServerPlayer player : helper.playersInLevel()) {
            level.removePlayerImmediately(player);
        }
        clear(level, origin, size);
        return helper.failure();
    }

    /** The size of a structure, read from data/<namespace>/structure/<path>.json ({"size": [x, y, z]}). */
    private static int[] structureSize(Identifier id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".json";
        try (InputStream in = GameTestRunner.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            var s = json.getAsJsonArray("size");
            return new int[] {s.get(0).getAsInt(), s.get(1).getAsInt(), s.get(2).getAsInt()};
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** Empties a finished test's space (and a margin around it), and removes its entities but players. */
    private static void clear(ServerLevel level, BlockPos origin, int[] size) {
        BlockPos from = origin.offset(-MARGIN, -MARGIN, -MARGIN);
        BlockPos to = origin.offset(size[0] + MARGIN, size[1] + MARGIN, size[2] + MARGIN);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        AABB box = new AABB(from.getX(), from.getY(), from.getZ(), to.getX() + 1, to.getY() + 1, to.getZ() + 1);
        for (Entity e : level.getEntitiesOfClass(Entity.class, box)) {
            if (!(e instanceof Player)) {
                e.discard();
            }
        }
    }

    private static void report(Identifier id, Throwable failure) {
        if (failure instanceof GameTestAssertException) {
            System.out.println("FAIL " + id + ": " + failure.getMessage());
            return;
        }
        StringBuilder where = new StringBuilder();
        for (StackTraceElement frame : failure.getStackTrace()) {
            if (frame.getClassName().startsWith("dev.nexus")) {
                where.append(" at ").append(frame);
                break;
            }
        }
        System.out.println("FAIL " + id + ": " + failure + where);
    }
}
