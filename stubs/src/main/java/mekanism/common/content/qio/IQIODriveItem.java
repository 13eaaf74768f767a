// Stand-in for Mekanism's IQIODriveItem: only what nexus_systems calls.
package mekanism.common.content.qio;

/** An item that is a QIO drive. */
public interface IQIODriveItem {
    long getCountCapacity();

    int getTypeCapacity();
}
