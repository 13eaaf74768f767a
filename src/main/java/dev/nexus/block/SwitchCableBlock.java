package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.SwitchCableBlockEntity;
import dev.nexus.core.grid.NetworkBlock;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The <b>Switch Cable</b>: a one-block pass-through on the grid that can be switched off/on <b>by redstone</b>. Its
 * redstone mode is one of <em>always on</em>, <em>on with signal</em> and <em>on without signal</em>. Its facing is the
 * axis it carries — it follows the clicked face when placed against a network block, else it lines up with a
 * neighbouring network block.
 */
public final class SwitchCableBlock extends DeviceBlock implements TooltipBlock {
	public static final MapCodec<SwitchCableBlock> CODEC = simpleCodec(SwitchCableBlock::new);

	/** Carry direction — the cable's length runs along this axis (two ports, opposite ends). */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	/** Whether the pass-through is currently open; recomputed from {@link #REDSTONE} and the neighbouring signal. */
	public static final BooleanProperty ACTIVE = BlockStateProperties.ENABLED;
	/** The redstone mode — a block property (not block-entity data). */
	public static final EnumProperty<Redstone> REDSTONE = EnumProperty.create("redstone", Redstone.class);

	private static final Map<Direction.Axis, VoxelShape> SHAPES = new EnumMap<>(Direction.Axis.class);
	static {
		// Each shape is a 6-wide arm running the full 16 along its axis, plus an 8-wide centre
		// hub.
		SHAPES.put(Direction.Axis.Z, Shapes.or(box(5, 5, 0, 11, 11, 16), box(4, 4, 4, 12, 12, 12)));
		SHAPES.put(Direction.Axis.X, Shapes.or(box(0, 5, 5, 16, 11, 11), box(4, 4, 4, 12, 12, 12)));
		SHAPES.put(Direction.Axis.Y, Shapes.or(box(5, 0, 5, 11, 16, 11), box(4, 4, 4, 12, 12, 12)));
	}

	/**
	 * The three redstone modes; the {@linkplain #next() cycle order} (always → with signal → without signal) is
	 * this enum's declaration order.
	 */
	public enum Redstone implements StringRepresentable {
		ALWAYS, WITH_SIGNAL, WITHOUT_SIGNAL;

		@Override
		public String getSerializedName() {
			// Gives the block-state value name, such as WITH_SIGNAL → "with_signal". Renaming a
			// constant changes the stored value. Locale.ROOT keeps the lowercasing independent of
			// the default locale.
			return this.name().toLowerCase(Locale.ROOT);
		}

		/** The following mode in the declaration order, wrapping around. */
		public Redstone next() {
			Redstone[] all = values();
			// Wraps by ordinal. For example, WITHOUT_SIGNAL has ordinal 2, and (2 + 1) % 3 = 0
			// gives ALWAYS. Reordering the constants changes the cycle.
			return all[(this.ordinal() + 1) % all.length];
		}
	}

	public SwitchCableBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// ACTIVE starts true to match the ALWAYS default mode.
		registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.NORTH)
				.setValue(ACTIVE, true)
				.setValue(REDSTONE, Redstone.ALWAYS));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new SwitchCableBlockEntity(pos, state);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ACTIVE, REDSTONE);
	}

	// ---------------------------------------------------------------------
	// Geometry + connections
	// ---------------------------------------------------------------------

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// A facing and its opposite share one shape.
		return SHAPES.get(state.getValue(FACING).getAxis());
	}

	/** Connects only along its carry axis. */
	@Override
	public boolean connectsOn(BlockState state, Direction side) {
		// Both ends of the axis connect, unlike a mounted device, which connects on one side only.
		return side.getAxis() == state.getValue(FACING).getAxis();
	}

	/** Whether the block on {@code side} is a network block that connects back toward {@code pos}. */
	private static boolean isNetwork(BlockGetter level, BlockPos pos, Direction side) {
		BlockState other = level.getBlockState(pos.relative(side));
		// Unlike the mounted-device check, mounted devices count as network here.
		return other.getBlock() instanceof NetworkBlock nb
				&& nb.connectsOn(level, pos.relative(side), other, side.getOpposite());
	}

	// ---------------------------------------------------------------------
	// Placement / orientation
	// ---------------------------------------------------------------------

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		Direction clicked = ctx.getClickedFace();
		BlockState state = defaultBlockState().setValue(FACING, clicked);
		// Placed against a network block: that's the carry way.
		if (!isNetwork(ctx.getLevel(), ctx.getClickedPos(), clicked.getOpposite()))
			state = lineUp(state, ctx.getLevel(), ctx.getClickedPos()); // else: join the nearest network axis
		// ACTIVE is computed at placement time, so a cell placed already powered starts in the
		// right state.
		return withRedstone(state, ctx.getLevel(), ctx.getClickedPos());
	}

	/** Carry along the network: keep {@code state}'s facing if a network neighbour lies on either end of its axis;
	 * otherwise take the first network neighbour's direction. */
	private static BlockState lineUp(BlockState state, BlockGetter level, BlockPos pos) {
		Direction facing = state.getValue(FACING);
		// A network neighbour on either end is enough, because both ends of the axis connect.
		if (isNetwork(level, pos, facing) || isNetwork(level, pos, facing.getOpposite()))
			return state;
		// Directions are tried in enum order: DOWN, UP, NORTH, SOUTH, WEST, EAST. Facing d or its
		// opposite gives the same axis, so either connects.
		for (Direction d : Direction.values())
			if (isNetwork(level, pos, d)) return state.setValue(FACING, d);
		return state; // no neighbour yet; it'll re-line via neighbour updates once one is placed.
	}

	/** {@link #ACTIVE} recomputed from the {@link #REDSTONE} mode and the neighbouring redstone signal. */
	public static BlockState withRedstone(BlockState state, BlockGetter level, BlockPos pos) {
		// A signal can only be read from a real Level. Elsewhere it counts as absent, so
		// WITH_SIGNAL reads inactive and WITHOUT_SIGNAL reads active.
		boolean signal = level instanceof Level l && l.hasNeighborSignal(pos);
		boolean active = switch (state.getValue(REDSTONE)) {
			case ALWAYS -> true;
			case WITH_SIGNAL -> signal;
			case WITHOUT_SIGNAL -> !signal;
		};
		return state.setValue(ACTIVE, active);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction dir, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
		// Re-line up with the network as it changes.
		return lineUp(state, level, pos);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Skips the client, and skips changes where the old state is already this block, such as
		// the setBlock calls below. So lining up and the redstone read run once, when the block
		// first appears.
		if (level.isClientSide() || oldState.is(this)) return;
		// (Re)line up toward the network now the neighbours are in place, and take the current redstone state.
		BlockState lined = withRedstone(lineUp(state, level, pos), level, pos);
		// UPDATE_ALL notifies neighbours and clients, so the grid and rendering see the new facing
		// and ACTIVE.
		if (lined != state) level.setBlock(pos, lined, Block.UPDATE_ALL);
	}

	// ---------------------------------------------------------------------
	// Redstone reaction
	// ---------------------------------------------------------------------

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, @Nullable Orientation from,
			boolean moving) {
		super.neighborChanged(state, level, pos, block, from, moving);
		if (level.isClientSide()) return;
		BlockState updated = withRedstone(state, level, pos);
		// Only writes when the redstone mode and signal actually flip ACTIVE.
		if (updated != state) level.setBlock(pos, updated, Block.UPDATE_ALL);
	}

	// ---------------------------------------------------------------------
	// Tooltip
	// ---------------------------------------------------------------------

	@Override
	public void appendTooltip(ItemStack stack, Item.TooltipContext context, Consumer<Component> tooltip, TooltipFlag flag) {
		tooltip.accept(Component.translatable("nexus_systems.tooltip.switch_cable").withStyle(ChatFormatting.GRAY));
	}
}
