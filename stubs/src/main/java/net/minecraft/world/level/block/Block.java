// Stand-in for Minecraft's Block: only what nexus_systems calls, plus the state definition,
// drops and shape-update helpers the stand-in level uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256;
    public static final int UPDATE_SKIP_ON_PLACE = 512;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** Every block state made so far, indexed by its id (see {@link #getId}). */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(stateDefinition.getPossibleStates());
        }
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(Block::new);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    /** A codec that makes a new block of default properties. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // The data is ignored and default properties are always used; Minecraft's codec reads the
        // block's properties from the data.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) {
            int id = STATE_IDS.indexOf(state);
            return Math.max(id, 0);
        }
    }

    /** The state shaped by each of its six neighbours, as a block placed there would be. */
    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) {
        BlockState out = state;
        for (Direction d : Direction.values()) {
            BlockPos at = pos.relative(d);
            out = out.updateShape(level, level, pos, d, at, level.getBlockState(at), level.getRandom());
        }
        return out;
    }

    /** Puts the shaped state in place, or breaks the block when the shape made it air. */
    public static void updateOrDestroy(BlockState oldState, BlockState newState, Level level, BlockPos pos, int flags, int recursionLeft) {
        if (newState == oldState) return;
        if (newState.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
        } else {
            level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be) {
        return getDrops(state, level, pos, be, null, ItemStack.EMPTY);
    }

    /**
     * The block's drops: the block itself (with what its block entity keeps), as long as the
     * block has an item form.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be,
                                           @Nullable Entity breaker, ItemStack tool) {
        // The breaker is dropped here; Minecraft passes it to the loot context as the entity that
        // broke the block.
        return state.getBlock().getDrops(state, level, pos, be, tool);
    }

    /**
     * What this block drops when broken: its loot table (data/<ns>/loot_table/blocks/<name>.json);
     * a block without one drops itself.
     */
    protected List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be, ItemStack tool) {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        var table = id == null ? null : BlockLoot.table(id);
        if (table != null) return BlockLoot.drops(table, state, be, tool == null ? ItemStack.EMPTY : tool, level.getRandom());
        // Without a table the block drops itself here, carrying its block entity's components; in
        // Minecraft a block with no loot table drops nothing.
        List<ItemStack> out = new ArrayList<>();
        Item item = asItem();
        if (item == null || new ItemStack(item).isEmpty()) return out;
        ItemStack stack = new ItemStack(item);
        if (be != null) {
            for (TypedDataComponent<?> c : be.collectComponents()) set(stack, c);
        }
        out.add(stack);
        return out;
    }

    private static <T> void set(ItemStack stack, TypedDataComponent<T> component) {
        stack.set(component.type(), component.value());
    }

    public static void dropResources(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be) {
        for (ItemStack s : getDrops(state, level, pos, be)) popResource(level, pos, s);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // No game-rule check for block drops is made here, unlike Minecraft, which drops nothing
        // when that rule is off.
        if (!level.isClientSide() && !stack.isEmpty()) {
            net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
        }
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
