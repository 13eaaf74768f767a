// Stand-in for Mekanism's DriveMetadata: only what nexus_systems calls.
package mekanism.common.component.qio;

/** A QIO drive's totals: items stored and distinct types. */
public record DriveMetadata(long count, int types) {
}
