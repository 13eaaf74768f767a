// Stand-in for the block entities of AE2's drive and energy cell: a grid node; the drive's cell slots, mounted on the grid.
package appeng.standin;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import standin.BlockWithEntity;

/** Its node joins the grid of the AE2 blocks beside it on its first tick; each slot holds one storage cell. */
public class Ae2BlockEntity extends BaseContainerBlockEntity implements IInWorldGridNodeHost, IStorageProvider {
    /**
     * No idle power usage is set and no energy service is added because nothing here draws power,
     * while AE2's drive draws idle power from its grid.
     */
    private final IManagedGridNode node = GridHelper
            .createManagedNode(this, (Ae2BlockEntity be, IGridNode n) -> be.setChanged())
            .setInWorldNode(true)
            .addService(IStorageProvider.class, this);

    public Ae2BlockEntity(BlockPos pos, BlockState state, int cellSlots) {
        super(BlockWithEntity.typeOf(state), pos, state, cellSlots);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            GridHelper.onFirstTick(this, be -> node.create(be.level, be.worldPosition));
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        node.destroy();
    }

    @Override
    @Nullable
    public IGridNode getGridNode(Direction dir) {
        return node.getNode();
    }

    @Override
    public void mountInventories(IStorageMounts mounts) {
        for (ItemStack stack : items) {
            StorageCell cell = StorageCells.getCellInventory(stack, this::setChanged);
            if (cell != null) mounts.mount(cell);
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return StorageCells.isCellHandled(stack);
    }
}
