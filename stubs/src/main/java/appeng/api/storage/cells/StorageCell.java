// Stand-in for AE2's StorageCell: only what nexus_systems calls.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

/** The storage inside a cell item. */
public interface StorageCell extends MEStorage {
}
