// Stand-in for Minecraft's BlockState (a block with property values; it runs the block's hooks): only what nexus_systems calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    private Holder<Block> getBlockHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner);
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlockHolder().is(tag);
    }

    public boolean is(Holder<Block> block) {
        return block.value() == owner;
    }

    /** Water for water and waterlogged blocks, lava for lava, else empty. */
    public FluidState getFluidState() {
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) {
            // Any state with WATERLOGGED set to true counts as water here, whatever its block. In
            // Minecraft the fluid comes from the block's own getFluidState.
            return Fluids.WATER.defaultFluidState();
        }
        var key = BuiltInRegistries.BLOCK.getKey(owner);
        if (key != null && key.getNamespace().equals("minecraft")) {
            // Always the source state, whatever the block's LEVEL value. In Minecraft a liquid
            // block's fluid state follows its level, so flowing water or lava gives a flowing
            // fluid state.
            if (key.getPath().equals("water")) return Fluids.WATER.defaultFluidState();
            if (key.getPath().equals("lava")) return Fluids.LAVA.defaultFluidState();
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean isAir() {
        // Only Blocks.AIR counts here. In Minecraft cave air and void air are air too.
        return owner == Blocks.AIR;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public SoundType getSoundType() {
        return owner.soundType;
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // Ignores the level, position and entity and any per-block override. NeoForge asks the
        // block, which may give a different sound per state or place.
        return owner.soundType;
    }

    /** Air, liquids and blocks made replaceable give way to a placed block. */
    public boolean canBeReplaced() {
        return owner.properties.replaceable || isAir() || !getFluidState().isEmpty() && !hasProperty(BlockStateProperties.WATERLOGGED);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties.destroyTime;
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties.requiresCorrectToolForDrops;
    }

    public boolean canOcclude() {
        return owner.properties.canOcclude;
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return net.minecraft.world.phys.shapes.Shapes.isFullBlock(getCollisionShape(level, pos));
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block block, @Nullable Orientation orientation, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, block, orientation, movedByPiston);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
        return owner.getCloneItemStack(level, pos, this, includeData);
    }
}
