// Stand-in for Minecraft's UserNameToIdResolver (the name cache): only what nexus_systems calls.
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Names of players seen by this server, looked up without regard to case. */
public class UserNameToIdResolver {
    /**
     * Entries are held only in memory, never saved to a file or looked up online as Minecraft's
     * name cache does.
     */
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

    public void add(NameAndId entry) {
        byName.put(entry.name().toLowerCase(Locale.ROOT), entry);
        byId.put(entry.id(), entry);
    }

    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
