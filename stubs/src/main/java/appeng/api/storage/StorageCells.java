// Stand-in for AE2's StorageCells: only what nexus_systems calls, asking the registered cell handlers.
package appeng.api.storage;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import appeng.me.cells.BasicCellHandler;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class StorageCells {
    /**
     * This stub's handler list holds only the basic handler, while AE2 lets mods register more
     * with StorageCells.addCellHandler.
     */
    private static final List<ICellHandler> HANDLERS = List.of(BasicCellHandler.INSTANCE);

    private StorageCells() {}

    public static boolean isCellHandled(ItemStack stack) {
        for (ICellHandler h : HANDLERS) if (h.isCell(stack)) return true;
        return false;
    }

    /** The storage inside the cell, or null when no handler takes the stack. */
    @Nullable
    public static StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        for (ICellHandler h : HANDLERS) {
            if (h.isCell(stack)) return h.getCellInventory(stack, host);
        }
        return null;
    }
}
