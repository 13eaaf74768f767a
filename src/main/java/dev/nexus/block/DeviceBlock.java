/*
 * Gives every network device block the same lifecycle. Placing a different block or removing one
 * invalidates the network at that position, and a ticker forwards each server tick to the block
 * entity. Using the block opens its menu only after NetworkAccess grants CONFIG on the network
 * found at that position. Subclasses supply the codec and the block entity, and may override
 * connectsOn to narrow the sides.
 */
package dev.nexus.block;

import dev.nexus.blockentity.ServerTicking;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.security.NetworkAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the network devices: a block entity block that joins the cable network on every side
 * (subclasses narrow the sides), ticks its block entity on the server and, when used, opens the
 * block entity's menu for players with config access. It adds no block-state property.
 */
public abstract class DeviceBlock extends BaseEntityBlock implements NetworkBlock {

    protected DeviceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean connectsOn(BlockState state, Direction side) {
        // The answer is the same for every state and side: every face accepts a cable unless a
        // subclass says otherwise.
        return true;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Ticking runs only on the server; clients get no ticker.
        if (level.isClientSide()) return null;
        // One ticker is returned for every block entity type; an entity that does not implement
        // ServerTicking is simply skipped each tick.
        return (l, p, s, be) -> {
            if (be instanceof ServerTicking ticking) ticking.serverTick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client only reports the click as handled; the server alone checks access and opens
        // the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // PASS when the block entity is missing or offers no menu, so other handling of the click
        // can still run.
        if (!(level.getBlockEntity(pos) instanceof MenuProvider menu)) return InteractionResult.PASS;
        // A denied player gets the denial message and the click is used up.
        if (NetworkAccess.check(NetworkManager.find(level, pos), player, NetworkAccess.CONFIG)) {
            // the menu is given the device position
            player.openMenu(menu, buf -> buf.writeBlockPos(pos));
        }
        // CONSUME is returned whether or not the access check let the menu open.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // The base behaviour runs first, then the network update.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A new device can join or merge networks; a state change of the same block can't.
        if (!oldState.is(this)) NetworkManager.invalidateAt(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // This runs on every removal that reaches here, even when the device is swapped for
        // another block, so invalidateAt is always called.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // A removed device can split the network it joined.
        NetworkManager.invalidateAt(level, pos);
    }
}
