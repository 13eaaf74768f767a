// Stand-in for AE2's ISaveProvider: nexus_systems only passes null for it.
package appeng.api.storage.cells;

public interface ISaveProvider {
    void saveChanges();
}
