// Stand-in for AE2's IStorageMounts: only what nexus_systems calls.
package appeng.api.storage;

public interface IStorageMounts {
    void mount(MEStorage inventory);
}
