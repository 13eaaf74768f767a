// Stand-in for Minecraft's GameTestHelper: only what nexus_systems calls, plus the ticking the host runner drives.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class GameTestHelper {
    private record Delayed(long at, Runnable action) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final long timeout;
    private long tick;
    private boolean done;
    private Throwable failure;
    private RuntimeException lastRetry;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> conditions = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<ServerPlayer> playersInLevel = new ArrayList<>();

    /** Host: a helper for one test placed at {@code origin}, failing after {@code timeout} ticks. */
    public GameTestHelper(ServerLevel level, BlockPos origin, long timeout) {
        this.level = level;
        this.origin = origin;
        this.timeout = timeout;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return this.origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        this.level.setBlock(absolutePos(pos), state, 3);
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.level.getBlockState(absolutePos(pos));
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        assertTrue(state.is(block), "Expected " + block + " at " + pos + ", got " + state.getBlock());
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        assertTrue(!getBlockState(pos).is(block), "Did not expect " + block + " at " + pos);
    }

    public void succeed() {
        this.done = true;
    }

    /** The condition is retried every tick until it runs without throwing; then the test succeeds. */
    public void succeedWhen(Runnable condition) {
        this.conditions.add(condition);
    }

    public void runAfterDelay(long ticks, Runnable action) {
        this.delayed.add(new Delayed(this.tick + ticks, action));
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        this.sequences.add(sequence);
        return sequence;
    }

    public void onEachTick(Runnable action) {
        this.eachTick.add(action);
    }

    public long getTick() {
        return this.tick;
    }

    public void setTime(long time) {
        this.level.setDayTime(time);
    }

    /**
     * Returns a ServerPlayer in the given game mode, placed on the block above the test origin but
     * not added to the level. Minecraft's version returns a plain Player subclass, so casting its
     * result to ServerPlayer, as makeMockServerPlayerInLevel does here, works only in this stub.
     */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = new ServerPlayer(this.level.getServer(), this.level);
        player.setGameMode(gameType);
        BlockPos at = absolutePos(new BlockPos(0, 1, 0));
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return player;
    }

    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = (ServerPlayer) makeMockPlayer(GameType.CREATIVE);
        this.level.addNewPlayer(player);
        this.playersInLevel.add(player);
        return player;
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> List<E> getEntities(EntityType<E> type, BlockPos pos, double radius) {
        List<E> found = new ArrayList<>();
        for (Entity e : this.level.getEntitiesOfClass(Entity.class, new AABB(absolutePos(pos)).inflate(radius))) {
            if (e.getType() == type) {
                found.add((E) e);
            }
        }
        return found;
    }

    // ------------------------------------------------------------------ host side

    /** Host: the players this test put into the level. */
    public List<ServerPlayer> playersInLevel() {
        return this.playersInLevel;
    }

    /** Host: whether the test has ended, passed or failed. */
    public boolean isDone() {
        return this.done || this.failure != null;
    }

    /** Host: the failure that ended the test, or null. */
    public Throwable failure() {
        return this.failure;
    }

    /** Host: ends the test as failed. */
    public void fail(Throwable t) {
        if (!isDone()) {
            this.failure = t;
        }
    }

    /** Runs a retried check; false (remembering why) when it throws. */
    boolean attempt(Runnable check) {
        try {
            check.run();
            return true;
        } catch (RuntimeException e) {
            this.lastRetry = e;
            return false;
        }
    }

    /** Host: one game tick of the test, after the server's tick. */
    public void tickTest() {
        if (isDone()) {
            return;
        }
        this.tick++;
        try {
            for (Runnable r : List.copyOf(this.eachTick)) {
                r.run();
            }
            for (Delayed d : List.copyOf(this.delayed)) {
                if (d.at() <= this.tick && !isDone()) {
                    this.delayed.remove(d);
                    d.action().run();
                }
            }
            for (Runnable c : List.copyOf(this.conditions)) {
                if (!isDone() && attempt(c)) {
                    succeed();
                }
            }
            for (GameTestSequence s : List.copyOf(this.sequences)) {
                s.tick(this.tick);
            }
        } catch (RuntimeException | Error e) {
            fail(e);
        }
        if (!isDone() && this.tick >= this.timeout) {
            String why = "timed out after " + this.timeout + " ticks";
            fail(this.lastRetry == null ? new GameTestAssertException(why)
                    : new GameTestAssertException(why + ": " + this.lastRetry));
        }
    }
}
