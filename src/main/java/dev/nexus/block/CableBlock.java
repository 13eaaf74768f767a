/*
 * Joins this cable to neighbouring network blocks through six boolean arm properties, one per
 * side, plus a colour property that limits which cables link to each other. canLink decides each
 * arm from the block entity's switched-off sides and attached parts, the neighbour's own
 * NetworkBlock rules, or whether the neighbour offers extract-only energy; withArms applies it to
 * all six sides and updateShape to the one side that changed. Placement, removal, side toggling
 * and recolouring call NetworkManager.invalidateAt. Outlines come from 64 precomputed arm masks
 * plus per-face part shapes, and the same boxes serve as hit tests that route clicks to parts,
 * facades, dyes and toggles.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.ServerTicking;
import dev.nexus.config.NexusConfig;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.core.transfer.Caps;
import dev.nexus.item.ColoredCableItem;
import dev.nexus.part.CablePartItem;
import dev.nexus.part.FacadeItem;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusItems;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

public final class CableBlock extends Block implements NetworkBlock, EntityBlock, TooltipBlock {

    public static final MapCodec<CableBlock> CODEC = simpleCodec(CableBlock::new);

    /**
     * Reuses the vanilla pipe property map, so each arm's boolean is looked up by Direction.
     */
    private static final Map<Direction, BooleanProperty> ARMS = PipeBlock.PROPERTY_BY_DIRECTION;

    /** cable colour, checked when linking to other cables */
    public static final EnumProperty<CableColor> COLOR = EnumProperty.create("color", CableColor.class);

    /**
     * A 6x6x6 hub centred in the block, from pixel 5 to 11 on every axis.
     */
    private static final VoxelShape CORE = box(5, 5, 5, 11, 11, 11);
    /**
     * Indexed by a 6-bit mask where bit d.ordinal() marks an arm toward d; all 2^6 = 64
     * combinations are built once so getShape never merges arm boxes at runtime.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];
    /**
     * One shape per face for an attached part, built in the static block as three stepped layers.
     */
    private static final Map<Direction, VoxelShape> PART_SHAPES = new EnumMap<>(Direction.class);

    static {
        // Example: with ordinals DOWN=0 and UP=1, mask 3 (binary 000011) yields the hub plus the
        // arms going down and up.
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = CORE;
            for (Direction d : Direction.values()) {
                if ((mask & (1 << d.ordinal())) != 0) {
                    // Each arm runs from the face to depth 5, so it meets the hub's edge exactly.
                    shape = Shapes.or(shape, onFace(d, 5, 5, 0, 11, 11, 5));
                }
            }
            SHAPES[mask] = shape;
        }
        for (Direction d : Direction.values()) {
            // Layers: a 10x10 plate two pixels deep against the face, an 8x8 step to depth 3, then
            // a 6x6 stub to depth 5 that meets the hub.
            PART_SHAPES.put(d, Shapes.or(onFace(d, 3, 3, 0, 13, 13, 2),
                    onFace(d, 4, 4, 2, 12, 12, 3),
                    onFace(d, 5, 5, 3, 11, 11, 5)));
        }
    }

    /** 0..16 box given as seen from the north face, rotated to face {@code d} */
    private static VoxelShape onFace(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
        // z runs along the arm away from the face, x/y span the other two axes
        VoxelShape box = switch (d) {
            // Boxes are given in 0..16 pixel units, with z measured as depth inward from the face.
            case NORTH -> box(x0, y0, z0, x1, y1, z1);
            // Faces on the positive side mirror the depth, so depth 0..5 becomes 11..16.
            case SOUTH -> box(x0, y0, 16 - z1, x1, y1, 16 - z0);
            // West and east carry the depth on x and move the given x span onto z; down and up
            // carry it on y and move the y span onto z.
            case WEST -> box(z0, y0, x0, z1, y1, x1);
            case EAST -> box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case DOWN -> box(x0, z0, y0, x1, z1, y1);
            case UP -> box(x0, 16 - z1, y0, x1, 16 - z0, y1);
        };
        return box;
    }

    /**
     * Every arm starts false and the colour starts at NONE; getStateForPlacement then computes the
     * real arms from the neighbours.
     */
    public CableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = this.stateDefinition.any();
        for (BooleanProperty p : ARMS.values()) {
            state = state.setValue(p, false);
        }
        registerDefaultState(state.setValue(COLOR, CableColor.NONE));
    }

    @Override
    protected MapCodec<CableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each property must be registered here, or the setValue calls in the constructor would
        // fail.
        ARMS.values().forEach(builder::add);
        builder.add(COLOR);
    }

    @Override
    public boolean connectsOn(BlockState state, Direction side) {
        // The state-only overload always connects; per-side switches can only be read through the
        // position-aware overload below.
        return true;
    }

    /** A side switched off on the cable's block entity never connects. */
    @Override
    public boolean connectsOn(BlockGetter level, BlockPos pos, BlockState state, Direction side) {
        // With no CableBlockEntity at pos, every side counts as connectable.
        return !(level.getBlockEntity(pos) instanceof CableBlockEntity cable && cable.isSideOff(side));
    }

    @Override
    public boolean linksWith(BlockState self, BlockState other) {
        // Non-cable neighbours always pass; only a pair of cables compares colours.
        return !(other.getBlock() instanceof CableBlock)
                || self.getValue(COLOR).linksWith(other.getValue(COLOR));
    }

    /**
     * Checks run from cheapest to costliest: this side switched off, then a part on the side, then
     * the neighbour's rules, and finally the energy capability lookup.
     */
    private boolean canLink(BlockState self, BlockGetter level, BlockPos pos, Direction dir) {
        BlockPos otherPos = pos.relative(dir);
        BlockState other = level.getBlockState(otherPos);
        if (!connectsOn(level, pos, self, dir)) return false;
        // a part flush against this side breaks the wire open toward it
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable && cable.part(dir) != null) return false;
        // Both ends must agree: the neighbour has to accept on the facing side and each block's
        // linksWith must approve the other, so colour is checked in both directions.
        if (other.getBlock() instanceof NetworkBlock nb) {
            return nb.connectsOn(level, otherPos, other, dir.getOpposite())
                    && linksWith(self, other) && nb.linksWith(other, self);
        }
        // A neighbour outside the network gets an arm only when it exposes extract-only energy.
        return isEnergySource(level, otherPos, dir.getOpposite());
    }

    /** extract-only energy gets an arm so it can join the network as a source */
    public static boolean isEnergySource(BlockGetter level, BlockPos pos, Direction side) {
        // The capability lookup needs a full Level; with a plain BlockGetter, or with no block
        // entity at pos, the answer is false before any query.
        if (!(level instanceof Level world) || level.getBlockEntity(pos) == null) return false;
        IEnergyStorage energy = Caps.energy(world, pos, side);
        // A storage that can both give and take energy gets no arm here; only one that extracts
        // without receiving qualifies.
        return energy != null && energy.canExtract() && !energy.canReceive();
    }

    /**
     * Recomputes all six arms from the current world; canLink reads this state's colour, so
     * callers set the colour before calling.
     */
    public BlockState withArms(BlockState state, BlockGetter level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            state = state.setValue(ARMS.get(d), canLink(state, level, pos, d));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Cables placed from a ColoredCableItem take its colour; any other item gives NONE.
        CableColor color = ctx.getItemInHand().getItem() instanceof ColoredCableItem c ? c.color() : CableColor.NONE;
        return withArms(defaultBlockState().setValue(COLOR, color),
                ctx.getLevel(), ctx.getClickedPos());
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block returns the cable item that matches the placed colour.
        return new ItemStack(NexusItems.cableItem(state.getValue(COLOR)));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
                                     ScheduledTickAccess ticks, BlockPos pos, Direction dir,
                                     BlockPos facingPos, BlockState facingState, RandomSource random) {
        // Only the arm facing the changed neighbour is recomputed; the other five keep their
        // values.
        return state.setValue(ARMS.get(dir), canLink(state, level, pos, dir));
    }

    @Override
    public void appendTooltip(ItemStack stack, Item.TooltipContext ctx, Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("nexus_systems.tooltip.cable_color").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Toggles one side of this cable off or on, refreshes the arms on both ends and invalidates
     * both networks. Returns the side's new off-state.
     */
    public static boolean toggleSide(Level level, BlockPos pos, Direction side) {
        BlockState state = level.getBlockState(pos);
        // Returns false without changing anything when pos is not a cable with its block entity.
        if (!(state.getBlock() instanceof CableBlock cable)
                || !(level.getBlockEntity(pos) instanceof CableBlockEntity be)) return false;
        // The flag is flipped before the arms are rebuilt, because canLink reads isSideOff.
        boolean off = be.toggleSide(side);
        level.setBlock(pos, cable.withArms(state, level, pos), Block.UPDATE_ALL);
        // a neighbouring cable mirrors the arm through its shape update
        BlockPos other = pos.relative(side);
        BlockState otherState = level.getBlockState(other);
        if (otherState.getBlock() instanceof CableBlock) {
            // The neighbour re-runs its shape update for the facing side; it now sees this cable's
            // connectsOn refuse that side, so its arm drops too (or returns when switched back
            // on).
            level.setBlock(other, otherState.updateShape(level, level, other, side.getOpposite(),
                    pos, level.getBlockState(pos), level.getRandom()), Block.UPDATE_ALL);
        }
        // Both positions are invalidated, since switching a side off can split one network into
        // two.
        NetworkManager.invalidateAt(level, pos);
        NetworkManager.invalidateAt(level, other);
        return off;
    }

    /** Which arm (or the cable's own clicked face) the hit is aimed at. */
    public static Direction sideAt(BlockState state, BlockPos pos, Vec3 hit, Direction clickedFace) {
        // Converts the hit to block-local 0..1 coordinates, the units toAabbs returns.
        Vec3 local = hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (Direction d : Direction.values()) {
            // Only arms that exist are tested, and the first match in Direction order wins.
            if (!state.getValue(ARMS.get(d))) continue;
            for (AABB box : onFace(d, 5, 5, 0, 11, 11, 5).toAabbs()) {
                // The small inflation lets a hit lying exactly on an arm's surface count as inside
                // it.
                if (box.inflate(0.01).contains(local)) return d;
            }
        }
        // A hit on the hub or anywhere outside an arm falls back to the clicked face.
        return clickedFace;
    }

    /** Recolours a cable and rebuilds its arms. Returns true if the colour changed. */
    public static boolean recolor(Level level, BlockPos pos, CableColor color) {
        BlockState state = level.getBlockState(pos);
        // Applying the current colour is a no-op that returns false, with no invalidation.
        if (!(state.getBlock() instanceof CableBlock cable) || state.getValue(COLOR) == color) return false;
        // The colour is set before withArms, so the new colour governs which links survive.
        level.setBlock(pos, cable.withArms(state.setValue(COLOR, color), level, pos), Block.UPDATE_ALL);
        NetworkManager.invalidateAt(level, pos);
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Builds the same bit layout used to fill SHAPES, one bit per present arm.
        int mask = 0;
        for (Direction d : Direction.values()) {
            if (state.getValue(ARMS.get(d))) mask |= 1 << d.ordinal();
        }
        VoxelShape shape = SHAPES[mask];
        if (level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            // A facade overrides everything with a full cube, hiding both arms and parts.
            if (be.facade() != null) return Shapes.block();
            // Each attached part adds its face shape to the outline.
            for (Direction d : be.parts().keySet()) {
                shape = Shapes.or(shape, PART_SHAPES.get(d));
            }
        }
        return shape;
    }

    /** The face whose part shape contains the hit point, if any. */
    @Nullable
    public static Direction partAt(CableBlockEntity be, BlockPos pos, Vec3 hit) {
        // Returns the first face in the parts key order whose shape contains the hit, or null when
        // no part is hit.
        Vec3 local = hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (Direction d : be.parts().keySet()) {
            for (AABB box : PART_SHAPES.get(d).toAabbs()) {
                if (box.inflate(0.01).contains(local)) return d;
            }
        }
        return null;
    }

    /**
     * Held items are tried in a fixed order: monitor filter, dye, water bucket, facade block, then
     * a fallback; the first that applies ends the click.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // monitor filter: clicking a monitor part with an item hands it to the monitor
        if (!stack.isEmpty() && !stack.is(NexusItems.WRENCH.get())
                && level.getBlockEntity(pos) instanceof CableBlockEntity be
                && (Object) partAt(be, pos, hit.getLocation()) instanceof Direction face
                && be.part(face) != null && be.part(face).monitor != null) {
            // Access level 4 is checked only on the server; the client reports SUCCESS either way.
            if (!level.isClientSide() && NetworkAccess.check(
                    NetworkManager.find(level, pos), player, 4)) {
                be.part(face).monitor.watch(stack, player.isShiftKeyDown());
            }
            return InteractionResult.SUCCESS;
        }
        // Dye is used up only when the colour actually changed and the player is not in creative
        // mode.
        if (stack.getItem() instanceof DyeItem && stack.get(DataComponents.DYE) != null) {
            if (!level.isClientSide() && recolor(level, pos, CableColor.of(stack.get(DataComponents.DYE)))
                    && !player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        // The water bucket washes the cable back to NONE and is never emptied; uncoloured cables
        // ignore it.
        if (stack.is(Items.WATER_BUCKET) && state.getValue(COLOR) != CableColor.NONE) {
            if (!level.isClientSide()) recolor(level, pos, CableColor.NONE);
            return InteractionResult.SUCCESS;
        }
        // facade: a block item usable as a facade is placed onto the cable
        Block foreignBlock = FacadeItem.foreignBlockOf(stack);
        if (foreignBlock != null) {
            InteractionResult result = FacadeItem.placeOn(level, pos, foreignBlock, stack, player);
            // A facade placement that consumed the click counts as SUCCESS; any other result fails
            // the click.
            return result.consumesAction() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // part and facade items handle their own placement
        return stack.getItem() instanceof CablePartItem || stack.getItem() instanceof FacadeItem
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * On a sneak-click with an item, lets the block handle the click when it lands on a monitor
     * part, so the item reaches the monitor instead of being placed.
     */
    public static void sneakOnMonitor(PlayerInteractEvent.RightClickBlock event) {
        // Sneaking with an item normally skips the block's use handling; forcing it on lets
        // useItemOn pass the item to the monitor.
        if (!event.getEntity().isShiftKeyDown() || event.getItemStack().isEmpty()) return;
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof CableBlockEntity be)) return;
        Direction face = partAt(be, event.getPos(), event.getHitVec().getLocation());
        if (face != null && be.part(face) != null && be.part(face).monitor != null) {
            event.setUseBlock(TriState.TRUE);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Empty-hand clicks go in order: access gate, facade stripping, part removal, then the
        // part's own action.
        if (!(level.getBlockEntity(pos) instanceof CableBlockEntity be)) return InteractionResult.PASS;
        Direction face = partAt(be, pos, hit.getLocation());
        var part = face == null ? null : be.part(face);
        // using a terminal needs access level 1; anything else on a part or facade needs level 4
        boolean crossGrid = part != null && part.terminal != null && !player.isShiftKeyDown();
        // Example: a plain click on a terminal part needs level 1, but sneak-clicking that same
        // terminal to remove it needs level 4.
        int need = crossGrid ? 1 : 4;
        // denied access consumes the click
        boolean needsGate = face != null || (be.facade() != null && player.isShiftKeyDown());
        // Bare-cable clicks skip the access check entirely; only part hits and facade stripping
        // are gated.
        if (!level.isClientSide() && needsGate
                && !NetworkAccess.check(NetworkManager.find(level, pos), player, need)) {
            return InteractionResult.CONSUME;
        }
        if (face == null) {
            // sneak right-click strips the facade back to a plain cable
            if (be.facade() != null && player.isShiftKeyDown()) {
                // The client reports success early; the facade is removed only on the server.
                if (level.isClientSide()) return InteractionResult.SUCCESS;
                ItemStack stolen = be.removeFacade();
                // When the inventory is full, the removed facade is dropped at the player instead.
                if (!player.getInventory().add(stolen)) player.drop(stolen, false);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        // Every branch below changes server state, so the client stops here.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (player.isShiftKeyDown()) {
            // Sneak-clicking a part detaches it and hands it back, dropping it when the inventory
            // is full.
            ItemStack removed = be.removePart(face, level);
            if (!player.getInventory().add(removed)) player.drop(removed, false);
            return InteractionResult.CONSUME;
        }

        var p = be.part(face);
        if (p != null) {
            // A part with a menu opens that menu first; only parts without a menu reach the
            // monitor or status branches.
            var menu = p.menu();
            if (menu != null) {
                // the menu is given the cable position
                player.openMenu(menu, buf -> buf.writeBlockPos(pos));
            } else if (p.monitor != null) {
                p.monitor.clear();
            } else if (p.orders == null) {
                // Every part without orders that is not an ENERGY_IMPORTER shows the exporter
                // status with its configured rate.
                if (p.type == PartType.ENERGY_IMPORTER) {
                    player.sendOverlayMessage(Component.translatable("nexus_systems.part.energy_importer.status",
                            NexusConfig.energyImporterRate()));
                } else {
                    player.sendOverlayMessage(Component.translatable("nexus_systems.part.energy_exporter.status",
                            NexusConfig.energyExporterRate()));
                }
            }
        }
        // All part clicks, including ones that do nothing, consume the interaction.
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker runs on the client.
        if (level.isClientSide()) return null;
        return (l, p, s, be) -> {
            // Block entities that do not implement ServerTicking are skipped.
            if (be instanceof ServerTicking ticking) ticking.serverTick();
        };
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a new cable triggers invalidation; state changes of an existing cable (arms,
        // colour) skip it, and recolor and toggleSide invalidate on their own.
        if (!oldState.is(this)) NetworkManager.invalidateAt(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Removing a cable invalidates at its position so connected networks get rebuilt.
        NetworkManager.invalidateAt(level, pos);
    }
}
