// Stand-in for Mekanism's DriveContents: only what nexus_systems calls.
package mekanism.common.component.qio;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongRBTreeMap;

import java.util.UUID;

/** A QIO drive's items: count per item id (ids resolve through QIOGlobalItemLookup). */
public record DriveContents(Object2LongMap<UUID> namedItemMap) {
    public static final DriveContents EMPTY = new DriveContents(new Object2LongRBTreeMap<>());
}
