package dev.nexus.block;

import dev.nexus.core.grid.NetworkBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Devices that mount against a network neighbour: they face any of the six directions and connect only on the side
 * opposite their facing. The facing comes from the clicked side; if no network block is behind it, the device turns
 * toward whichever neighbour carries the network.
 */
public abstract class MountedDeviceBlock extends DeviceBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

	private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

	/** {@code boxes} are in UP orientation (x0, y0, z0, x1, y1, z1); they're rotated for the other five faces. */
	protected MountedDeviceBlock(BlockBehaviour.Properties properties, double[]... boxes) {
		super(properties);
		// One shape per direction is built up front, so getShape is only a map lookup.
		for (Direction d : Direction.values()) {
			VoxelShape shape = Shapes.empty();
			for (double[] b : boxes) shape = Shapes.or(shape, up(d, b[0], b[1], b[2], b[3], b[4], b[5]));
			this.shapes.put(d, shape);
		}
		registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.UP));
	}

	/** Map an UP-oriented box to {@code d}. */
	private static VoxelShape up(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
		// The box's y0 side always lands against the face opposite d, which is the side the device
		// connects on. For example, a UP box with y from 0 to 2 becomes y 14 to 16 for DOWN and z
		// 14 to 16 for NORTH.
		return switch (d) {
			case UP -> box(x0, y0, z0, x1, y1, z1);
			case DOWN -> box(x0, 16 - y1, z0, x1, 16 - y0, z1);
			case NORTH -> box(x0, z0, 16 - y1, x1, z1, 16 - y0);
			case SOUTH -> box(x0, z0, y0, x1, z1, y1);
			case WEST -> box(16 - y1, x0, z0, 16 - y0, x1, z1);
			case EAST -> box(y0, x0, z0, y1, x1, z1);
		};
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return this.shapes.get(state.getValue(FACING));
	}

	@Override
	public boolean connectsOn(BlockState state, Direction side) {
		return side == state.getValue(FACING).getOpposite();
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		Direction clicked = ctx.getClickedFace();
		BlockState state = defaultBlockState().setValue(FACING, clicked);
		// Placed against a network face: keep the clicked facing; else aim at the nearest network neighbour.
		if (isNetwork(ctx.getLevel(), ctx.getClickedPos(), clicked.getOpposite()))
			return state;
		return towardsNetwork(state, ctx.getLevel(), ctx.getClickedPos());
	}

	private static boolean isNetwork(BlockGetter level, BlockPos pos, Direction side) {
		BlockState other = level.getBlockState(pos.relative(side));
		// Another mounted device never counts as a network to mount on, even if it connects on
		// that side.
		return other.getBlock() instanceof NetworkBlock nb && !(other.getBlock() instanceof MountedDeviceBlock)
				&& nb.connectsOn(level, pos.relative(side), other, side.getOpposite());
	}

	/** Keep {@code state}'s facing if a network block is already behind it, else face away from the first network
	 * neighbour found, trying down first. */
	public static BlockState towardsNetwork(BlockState state, BlockGetter level, BlockPos pos) {
		if (!(state.getBlock() instanceof MountedDeviceBlock) || isNetwork(level, pos, state.getValue(FACING).getOpposite()))
			return state;
		// Facing is set opposite the base, so the connecting side (opposite FACING) points at the
		// network. A network below wins first and gives FACING UP.
		for (Direction base : new Direction[] {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP})
			if (isNetwork(level, pos, base)) return state.setValue(FACING, base.getOpposite());
		return state; // no neighbour yet; it'll self-heal via neighbour updates once one is placed.
	}

	/** Re-seat the device at {@code pos} once, toward any network neighbour. */
	public static void orientOnce(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		BlockState turned = towardsNetwork(state, level, pos);
		// towardsNetwork returns the same instance when nothing turns, so a reference compare
		// detects a real change and skips a needless update.
		if (turned != state) level.setBlockAndUpdate(pos, turned);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction dir, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
		// A neighbour came or went: keep facing the network.
		return towardsNetwork(state, level, pos);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Turn toward a network neighbour once placed.
		BlockState turned = towardsNetwork(state, level, pos);
		// A turned state already has a network behind it, so the follow-up update returns it
		// unchanged and the turning stops.
		if (turned != state) level.setBlockAndUpdate(pos, turned);
	}
}
