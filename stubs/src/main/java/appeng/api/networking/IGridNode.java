// Stand-in for AE2's IGridNode: only what nexus_systems calls.
package appeng.api.networking;

/** A node in an ME grid. */
public interface IGridNode {
    IGrid getGrid();
}
