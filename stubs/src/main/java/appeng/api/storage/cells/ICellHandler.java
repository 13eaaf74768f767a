// Stand-in for AE2's ICellHandler: what StorageCells asks of each kind of cell.
package appeng.api.storage.cells;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface ICellHandler {
    boolean isCell(ItemStack stack);

    @Nullable
    StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host);
}
