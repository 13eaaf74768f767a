// Stand-in for AE2's IGridNodeListener: only what nexus_systems overrides.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    void onSaveChanges(T nodeOwner, IGridNode node);

    default void onGridChanged(T nodeOwner, IGridNode node) {}

    default void onStateChanged(T nodeOwner, IGridNode node, State state) {}

    enum State {
        POWER,
        CHANNEL,
        GRID_BOOT
    }
}
