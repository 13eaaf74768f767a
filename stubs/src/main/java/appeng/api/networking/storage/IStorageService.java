// Stand-in for AE2's IStorageService: only what nexus_systems calls.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    /** Every storage mounted on the grid, combined. */
    MEStorage getInventory();
}
