// Stand-in for Minecraft's ServerLevel: only what nexus_systems calls, plus the server tick
// (block-entity tickers, scheduled and random ticks, entities) and the client hand-over.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Random ticks per 16x16x16 section per tick (the randomTickSpeed game rule). */
    public static final int RANDOM_TICK_SPEED = 3;

    /**
     * Told of every block change sent to clients; a running client fills it to mirror the level.
     */
    public static volatile ClientSync clientSync = null;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final Set<Long> randomTicking = new LinkedHashSet<>();
    private final Map<Long, Map<String, Set<BlockPos>>> forcedChunks = new HashMap<>();
    private long tickSequence;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, server.registryAccess(), false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        if (player.level() != this) player.setLevel(this);
        if (!players.contains(player)) players.add(player);
        if (!entities.contains(player)) entities.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        entities.remove(player);
    }

    // ---- block changes ----

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        boolean changed = super.setBlock(pos, state, flags, recursionLeft);
        if (changed) {
            long key = pos.asLong();
            // Random ticks reach only positions recorded here after a change, whereas Minecraft
            // samples positions across every ticking section of loaded chunks.
            if (getBlockState(pos).isRandomlyTicking()) randomTicking.add(key); else randomTicking.remove(key);
        }
        return changed;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ClientSync sync = clientSync;
        if (sync != null) sync.blockChanged(this, pos.immutable(), newState, getBlockEntity(pos));
    }

    // ---- scheduled ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Due ticks are ordered by time and then by scheduling order; Minecraft also orders them
        // by a tick priority, which this stub does not take.
        scheduledTicks.add(new ScheduledTick(gameTime + Math.max(delay, 1), tickSequence++, pos.immutable(), block));
    }

    // ---- chunk tickets (recorded only) ----

    public boolean forceChunk(TicketController controller, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        Map<String, Set<BlockPos>> byController = forcedChunks.computeIfAbsent(key, k -> new HashMap<>());
        Set<BlockPos> owners = byController.computeIfAbsent(controller.id().toString(), k -> new LinkedHashSet<>());
        boolean changed = add ? owners.add(owner.immutable()) : owners.remove(owner);
        if (owners.isEmpty()) byController.remove(controller.id().toString());
        if (byController.isEmpty()) forcedChunks.remove(key);
        return changed;
    }

    /** Forces a chunk loaded (or lets it go), as the forceload command does. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        Map<String, Set<BlockPos>> byController = forcedChunks.computeIfAbsent(key, k -> new HashMap<>());
        boolean changed = add ? byController.put("minecraft:forced", new LinkedHashSet<>()) == null
                : byController.remove("minecraft:forced") != null;
        if (byController.isEmpty()) forcedChunks.remove(key);
        return changed;
    }

    // ---- the tick ----

    /** One server tick of this level. */
    public void tick() {
        gameTime++;
        // Day time advances on every tick here, without the daylight-cycle game rule check that
        // Minecraft makes.
        dayTime++;
        runScheduledTicks();
        runRandomTicks();
        // Block entities tick before entities here; Minecraft ticks entities first and then block
        // entities.
        tickBlockEntities();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time <= gameTime) due.add(scheduledTicks.poll());
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(this, t.pos, random);
        }
    }

    private void runRandomTicks() {
        if (randomTicking.isEmpty()) return;
        for (Long key : new ArrayList<>(randomTicking)) {
            // Each of the 4096 blocks of a section is picked RANDOM_TICK_SPEED times per tick.
            if (random.nextInt(4096) >= RANDOM_TICK_SPEED) continue;
            BlockPos pos = BlockPos.of(key);
            BlockState state = getBlockState(pos);
            if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved() || be.getLevel() != this) continue;
            BlockState state = be.getBlockState();
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }

    private record ScheduledTick(long time, long sequence, BlockPos pos, Block block) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(time, o.time);
            return c != 0 ? c : Long.compare(sequence, o.sequence);
        }
    }

    /** A client mirroring this level: told the new state and block entity at each change. */
    @FunctionalInterface
    public interface ClientSync {
        void blockChanged(ServerLevel level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
