// Stand-in for Minecraft's Level: only what nexus_systems calls, plus the block, block-entity,
// redstone, capability, entity and weather bookkeeping the host needs to run it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A level: a sparse map of block states (air where nothing is set), the block entities made by
 * {@link EntityBlock}s, entities, time and weather. {@link #setBlock} runs the block callbacks,
 * neighbour and shape updates and invalidates capability caches at the position.
 */
public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    /** The order in which neighbours hear of a change. */
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registries;
    private final boolean clientSide;
    protected final RandomSource random = RandomSource.create();
    private final Map<Long, BlockState> states = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Set<Runnable>> capabilityListeners = new HashMap<>();
    protected final WeatherData weather = new WeatherData();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registries, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registries = registries;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public abstract RecipeAccess recipeAccess();

    public FuelValues fuelValues() {
        return FuelValues.vanilla();
    }

    // ---- blocks ----

    public boolean isInWorldBounds(BlockPos pos) {
        // Horizontal bounds here are symmetric, so an x or z of exactly -30,000,000 is outside;
        // the game allows -30,000,000 up to 29,999,999 inclusive.
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY()
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Every block entity of this level, in placement order. */
    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** Every position holding a block other than air. */
    public List<BlockPos> nonAirPositions() {
        List<BlockPos> out = new ArrayList<>();
        for (Long key : states.keySet()) out.add(BlockPos.of(key));
        return out;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        Block oldBlock = old.getBlock();
        boolean blockChanged = oldBlock != state.getBlock();
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean sideEffects = !clientSide && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0;

        BlockEntity oldBe = blockEntities.get(key);
        boolean keepsBe = !blockChanged && state.getBlock() instanceof EntityBlock;
        if (oldBe != null && !keepsBe) {
            if (sideEffects) oldBe.preRemoveSideEffects(pos, old);
        }
        if (state.isAir()) states.remove(key); else states.put(key, state);
        if (oldBe != null && !keepsBe) {
            blockEntities.remove(key);
            oldBe.setRemoved();
        }
        if (blockChanged && !clientSide && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) {
            old.affectNeighborsAfterRemoval((ServerLevel) this, pos, moved);
        }
        if (getBlockState(pos) != state) return true; // replaced again while it was removed

        if (keepsBe && oldBe != null) {
            oldBe.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(pos, state);
            if (be != null) setBlockEntity(be);
        }
        if (blockChanged || oldBe != null) invalidateCapabilities(pos);
        if (!clientSide && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) {
            state.onPlace(this, pos, old, moved);
        }

        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, oldBlock);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int shapeFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            updateNeighbourShapes(pos, state, shapeFlags, recursionLeft - 1);
        }
        return true;
    }

    /** Adds a block entity at its position (replacing any there) and loads it. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        long key = pos.asLong();
        BlockEntity old = blockEntities.get(key);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        blockEntities.put(key, be);
        be.onLoad();
        invalidateCapabilities(pos);
    }

    /** Tells each neighbour's shape that the block at {@code pos} is now {@code state}. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : UPDATE_ORDER) {
            BlockPos at = pos.relative(d);
            BlockState neighbour = getBlockState(at);
            if (neighbour.isAir()) continue;
            BlockState shaped = neighbour.updateShape(this, this, at, d.getOpposite(), pos, state, random);
            Block.updateOrDestroy(neighbour, shaped, this, at, flags, recursionLeft);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos));
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Hands the change to the clients watching this level; the server level overrides it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction d : UPDATE_ORDER) {
            neighborChanged(pos.relative(d), source, new Orientation(d));
        }
    }

    public void neighborChanged(BlockPos pos, Block source, @Nullable Orientation orientation) {
        if (clientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    /**
     * Empty here, as is playSound below; the game's server level sends level events and sounds to
     * nearby players.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** True when no entity stands in the block space at {@code pos}. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // Here any entity but an item blocks the whole cell whatever the state; the game tests the
        // state's collision shape, so a state with no collision, such as a flower, is never
        // obstructed there, and only entities that block building count.
        AABB cell = new AABB(pos);
        for (Entity e : entities) {
            if (!e.isRemoved() && e.getType() != EntityType.ITEM && e.getBoundingBox().intersects(cell)) return false;
        }
        return true;
    }

    // ---- scheduled ticks (run by the server level) ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    // ---- redstone ----

    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    /** The signal the block at {@code pos} sends toward {@code direction}'s opposite. */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        boolean conductor = !state.isSignalSource() && state.canOcclude() && state.isCollisionShapeFullBlock(this, pos);
        return conductor ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    // ---- capabilities ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Tells every capability cache at {@code pos} that what it found there is gone. */
    public void invalidateCapabilities(BlockPos pos) {
        Set<Runnable> listeners = capabilityListeners.get(pos.asLong());
        if (listeners == null) return;
        for (Runnable r : new ArrayList<>(listeners)) r.run();
    }

    /** Registers a listener told by {@link #invalidateCapabilities}; held weakly. */
    public void registerCapabilityListener(BlockPos pos, Runnable listener) {
        capabilityListeners.computeIfAbsent(pos.asLong(), k -> Collections.newSetFromMap(new WeakHashMap<>())).add(listener);
    }

    // ---- entities ----

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        // The entity is added on any level here, client-side ones included, and again if already
        // listed; in the game only the server level adds fresh entities, and it refuses one whose
        // UUID is already present.
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            // An entity counts here when its position lies in box; the game counts any entity
            // whose bounding box intersects box, so a large entity centred just outside is found
            // there but not here.
            if (!e.isRemoved() && type.isInstance(e) && box.contains(e.position()) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T cast = type.tryCast(e);
            if (cast != null && !e.isRemoved() && box.contains(e.position()) && filter.test(cast)) out.add(cast);
        }
        return out;
    }

    public abstract List<? extends Player> players();

    // ---- time, daylight and weather ----

    public long getGameTime() {
        return gameTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public WeatherData getWeatherData() {
        return weather;
    }

    /**
     * Rain and thunder here are the weather flags at once; the game fades rain and thunder levels
     * in and out, counts rain only above 0.2 and thunder above 0.9 in a sky-lit dimension without
     * a ceiling, and getSkyDarken scales by those levels too.
     */
    public boolean isRaining() {
        return weather.isRaining();
    }

    public boolean isThundering() {
        return weather.isRaining() && weather.isThundering();
    }

    /** Rain falls at {@code pos} when it rains and the sky is open above it. */
    public boolean isRainingAt(BlockPos pos) {
        // The game also needs the biome to give rain, not snow or nothing, at pos and the
        // motion-blocking height not above it; neither is checked here.
        return isRaining() && canSeeSky(pos);
    }

    /** The sky is open when no block other than air stands above {@code pos}. */
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) return false;
        // Any block above ends the sky here, glass included, from pos itself upward; the game
        // instead asks for full sky light at pos, which glass and other light-passing blocks leave
        // unchanged.
        for (int y = pos.getY(); y <= getMaxY(); y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    /** The sun's angle as a fraction of a day, 0 at noon. */
    public float getTimeOfDay() {
        double d = dayTime / 24000.0 - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    /** How much darker the sky is than at clear noon, 0 to 11. */
    public int getSkyDarken() {
        float g = 1.0F - ((float) Math.cos(getTimeOfDay() * (float) (Math.PI * 2)) * 2.0F + 0.5F);
        g = 1.0F - Math.max(0.0F, Math.min(1.0F, g));
        g *= 1.0F - (isRaining() ? 1.0F : 0.0F) * 5.0F / 16.0F;
        g *= 1.0F - (isThundering() ? 1.0F : 0.0F) * 5.0F / 16.0F;
        return (int) ((1.0F - g) * 11.0F);
    }

    public boolean isBrightOutside() {
        return dimensionType.hasSkyLight() && getSkyDarken() < 4;
    }
}
