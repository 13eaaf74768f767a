// Stand-in for AE2's IStorageProvider: only what nexus_systems overrides.
package appeng.api.storage;

/** A node service that mounts storage into its grid's storage service. */
public interface IStorageProvider {
    void mountInventories(IStorageMounts storageMounts);
}
