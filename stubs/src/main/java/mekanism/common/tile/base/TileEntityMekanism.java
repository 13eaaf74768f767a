// Stand-in for Mekanism's TileEntityMekanism: only what nexus_systems calls.
package mekanism.common.tile.base;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A Mekanism machine's block entity, with its item slots. */
public abstract class TileEntityMekanism extends BlockEntity {
    protected TileEntityMekanism(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract List<IInventorySlot> getInventorySlots();
}
