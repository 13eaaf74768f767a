// Stand-in for AE2's IGrid: only what nexus_systems calls.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    IStorageService getStorageService();

    ICraftingService getCraftingService();

    /** The number of nodes in the grid. */
    int size();
}
