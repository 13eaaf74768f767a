/*
 * Provides one block class for all machines and generators. Each instance is set up with an
 * optional MachineKind and an optional block-entity factory, and the codec captures both.
 * newBlockEntity chooses the entity: the factory if there is one, then a MachineBlockEntity for a
 * kind, and otherwise a GeneratorBlockEntity. The server ticker and dropItems work through the
 * MachineInventory interface, and using the block opens the entity's menu with no network access
 * check.
 */
package dev.nexus.machine;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The block of every machine and generator: it faces its placer, glows while LIT and opens its
 * block entity's menu. With a machine kind its block entity is a {@link MachineBlockEntity} of
 * that kind; without one a {@link GeneratorBlockEntity}, unless a block-entity factory is given.
 */
public final class MachineBlock extends BaseEntityBlock {
    /**
     * Only the four horizontal directions are allowed, so a machine never faces up or down.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Set by the block entity while it works or burns. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** The inventory side of a machine's block entity, ticked by the block's ticker. */
    public interface MachineInventory {
        /**
         * Every slot of this handler is dropped by dropItems.
         */
        ItemStackHandler items();

        /**
         * Called once per server tick by the block's ticker when the entity implements this
         * interface.
         */
        void serverTick();

        /** Drops every slot into the world and empties it, so a second call drops nothing. */
        default void dropItems(Level level, BlockPos pos) {
            // Slots are walked from 0 to getSlots() - 1, and each one is cleared right after it is
            // dropped.
            ItemStackHandler items = items();
            for (int slot = 0; slot < items.getSlots(); slot++) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(slot));
                items.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Null means a generator, unless a factory overrides the choice.
     */
    @Nullable
    private final MachineKind kind;
    /**
     * When set, it wins over kind in newBlockEntity.
     */
    @Nullable
    private final BlockEntityType.BlockEntitySupplier<? extends BlockEntity> factory;

    public MachineBlock(BlockBehaviour.Properties properties, @Nullable MachineKind kind) {
        // No factory, so the entity is chosen from kind alone.
        this(properties, kind, null);
    }

    public MachineBlock(BlockBehaviour.Properties properties, @Nullable MachineKind kind,
            @Nullable BlockEntityType.BlockEntitySupplier<? extends BlockEntity> factory) {
        super(properties);
        this.kind = kind;
        this.factory = factory;
        // A new machine faces NORTH and is not LIT until placement or its block entity changes
        // that.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    /** The recipe kind this machine runs; null for generators. */
    @Nullable
    public MachineKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Kind and factory are not block properties, so the codec captures this block's.
        return simpleCodec(p -> new MachineBlock(p, this.kind, this.factory));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the default state set in the constructor would
        // fail.
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A factory takes priority even when kind is also set.
        if (factory != null) return factory.create(pos, state);
        // For example, kind null gives a GeneratorBlockEntity, and any kind gives a
        // MachineBlockEntity of that kind.
        return kind == null ? new GeneratorBlockEntity(pos, state) : new MachineBlockEntity(pos, state, kind);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the server ticks machines; the client gets no ticker.
        if (level.isClientSide()) return null;
        return (l, p, s, be) -> {
            // An entity that does not implement MachineInventory is never ticked by this block.
            if (be instanceof MachineInventory machine) machine.serverTick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // PASS when the block entity is missing or offers no menu.
        if (!(level.getBlockEntity(pos) instanceof MenuProvider menu)) return InteractionResult.PASS;
        // The client menu reads the machine position first.
        player.openMenu(menu, buf -> buf.writeBlockPos(pos));
        // CONSUME is returned once the menu request has been sent; there is no access check here,
        // unlike DeviceBlock.
        return InteractionResult.CONSUME;
    }
}
