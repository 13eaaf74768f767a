// Stand-in for Mekanism's QIOGlobalItemLookup: only what nexus_systems calls.
package mekanism.common.content.qio;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

/** The id every item kind gets in QIO drives, kept for the server's lifetime. */
public final class QIOGlobalItemLookup {
    private static final QIOGlobalItemLookup INSTANCE = new QIOGlobalItemLookup();

    private final Map<ItemResource, UUID> ids = new HashMap<>();
    private final Map<UUID, ItemResource> types = new HashMap<>();

    private QIOGlobalItemLookup() {}

    public static QIOGlobalItemLookup instance() {
        return INSTANCE;
    }

    public synchronized UUID getOrTrackUUID(ItemResource type) {
        return ids.computeIfAbsent(type, t -> {
            // Ids are random and held only in memory here; Mekanism saves this lookup with the
            // world.
            UUID id = UUID.randomUUID();
            types.put(id, t);
            return id;
        });
    }

    @Nullable
    public synchronized UUID getUUIDForType(ItemResource type) {
        return ids.get(type);
    }

    @Nullable
    public synchronized ItemResource getTypeByUUID(UUID id) {
        return types.get(id);
    }
}
