/*
 * Server-wide saved data holding permission rules per owner UUID, kept in the overworld's storage.
 * A network's owner is resolved on each check as the owner of its earliest-placed owned node. That
 * owner's rules give the asking player's mask, falling back to the owner's everyone mask, and
 * check adds a red overlay message on denial. Each mutator marks the data dirty so save writes
 * owners, names and rules to NBT, and load rebuilds the same maps.
 */
package dev.nexus.core.security;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Who may see, extract from or reconfigure a network. The owner claims a grid
 * by placing its first node ({@link AccessEvents}); without a network everything
 * is allowed. A bit mask per player, plus an "everyone" default.
 */
public final class NetworkAccess extends SavedData {

    /**
     * Bit flags combined with OR; stored masks are ANDed with ALL (7), so for example 13 becomes
     * 5, meaning VIEW plus CONFIG.
     */
    public static final int VIEW = 1, EXTRACT = 2, CONFIG = 4, ALL = VIEW | EXTRACT | CONFIG;

    /** Flags of one owner; "everyone" applies when a player has no personal entry. */
    public static final class Rules {
        /**
         * Defaults to every permission, so a fresh owner's networks stay open until restricted.
         */
        public int everyone = ALL;
        public final Map<UUID, Integer> players = new LinkedHashMap<>();
        public final Map<UUID, String> names = new LinkedHashMap<>();

        /**
         * A personal entry replaces the everyone mask rather than adding to it: with everyone 7
         * and an entry of 1, that player gets only VIEW.
         */
        public int of(UUID player) {
            return players.getOrDefault(player, everyone);
        }
    }

    private static final String NAME = "nexus_systems_access";
    private static final SavedDataType<NetworkAccess> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace(NAME),
            NetworkAccess::new,
            NbtBridge.savedData(
                    NetworkAccess::load,
                    (d, r) -> d.save(new CompoundTag(), r)));

    public static NetworkAccess get(MinecraftServer server) {
        // Always the overworld's storage, so one instance serves every dimension; it is created
        // empty on first request.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private final Map<UUID, Rules> owners = new LinkedHashMap<>();
    /** Last seen name per player. */
    private final Map<UUID, String> ownerNames = new LinkedHashMap<>();

    /** Rules of one owner; created on first use, with everyone allowed everything. */
    public Rules rules(UUID owner) {
        return owners.computeIfAbsent(owner, k -> new Rules());
    }

    /** Last known name of a player, or the start of its UUID. */
    public String ownerName(UUID owner) {
        // Falls back to the first eight characters of the UUID's string form when no name was
        // recorded.
        return ownerNames.getOrDefault(owner, owner.toString().substring(0, 8));
    }

    public void rememberName(UUID id, String name) {
        // Map.put returns the previous name, so the data is marked dirty only when the name is new
        // or changed.
        if (!name.equals(ownerNames.put(id, name))) setDirty();
    }

    public void set(UUID owner, UUID player, String name, int flags) {
        // Creates the owner's rules if absent; an existing entry for the player is overwritten,
        // not merged.
        Rules r = rules(owner);
        r.players.put(player, flags & ALL);
        r.names.put(player, name);
        setDirty();
    }

    public void remove(UUID owner, UUID player) {
        // Also creates an empty rule set for an unknown owner, which save will then write.
        Rules r = rules(owner);
        r.players.remove(player);
        r.names.remove(player);
        setDirty();
    }

    public void setEveryone(UUID owner, int flags) {
        rules(owner).everyone = flags & ALL;
        setDirty();
    }

    /** The claiming owner: the one whose node was placed first, or none (open to all). */
    @Nullable
    public static UUID ownerOf(@Nullable Network network) {
        if (network == null) return null;
        UUID best = null;
        long oldest = Long.MAX_VALUE;
        for (BlockEntity be : network.nodes()) {
            // Nodes without an owner are skipped; strict less-than keeps the first node seen when
            // two share a placement time.
            if (be instanceof NetworkNodeBlockEntity node && node.owner() != null
                    && node.placedAt() < oldest) {
                oldest = node.placedAt();
                best = node.owner();
            }
        }
        return best;
    }

    /** Side effect free check; true without a network, for fake players, owners and operators. */
    public static boolean allows(@Nullable Network network, Player player, int permission) {
        // Players without a server, and blocks outside any network, are allowed.
        if (network == null || player.level().getServer() == null) return true;   // no network fails soft
        if (player instanceof FakePlayer) return true;
        UUID owner = ownerOf(network);
        // An unclaimed network is open to all, and the owner always holds every permission.
        if (owner == null || owner.equals(player.getUUID())) return true;
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return true;
        int flags = get(player.level().getServer()).rules(owner).of(player.getUUID());
        // Every requested bit must be present: asking for VIEW | EXTRACT (3) with flags 1 fails.
        return (flags & permission) == permission;
    }

    /** {@link #allows} with a feedback message on denial. */
    public static boolean check(@Nullable Network network, Player player, int permission) {
        if (allows(network, player, permission)) return true;
        // Any value other than exactly VIEW or EXTRACT, including combined masks, reports the
        // configure denial.
        String key = permission == VIEW ? "nexus_systems.access.denied.view"
                : permission == EXTRACT ? "nexus_systems.access.denied.extract"
                : "nexus_systems.access.denied.config";
        player.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
        return false;
    }

    private static NetworkAccess load(CompoundTag tag, HolderLookup.Provider registries) {
        NetworkAccess access = new NetworkAccess();
        for (Tag t : tag.getListOrEmpty("owners")) {
            CompoundTag o = (CompoundTag) t;
            UUID owner = o.read("owner", UUIDUtil.CODEC).orElse(null);
            // Each stored owner gets a name entry, empty when the tag has none.
            access.ownerNames.put(owner, o.getStringOr("name", ""));
            Rules r = access.rules(owner);
            // An absent everyone key restores the default ALL, matching owners that were saved
            // with only a name.
            r.everyone = o.contains("everyone") ? o.getIntOr("everyone", 0) & ALL : ALL;
            for (Tag pt : o.getListOrEmpty("players")) {
                CompoundTag p = (CompoundTag) pt;
                r.players.put(p.read("id", UUIDUtil.CODEC).orElse(null), p.getIntOr("flags", 0) & ALL);
                // Flags and name entries share the same id, read from the tag once for each map.
                r.names.put(p.read("id", UUIDUtil.CODEC).orElse(null), p.getStringOr("name", ""));
            }
        }
        return access;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag owners = new ListTag();
        // Union of owners with rules and owners with only a remembered name, in insertion order,
        // so name-only owners survive a save.
        Set<UUID> all = new LinkedHashSet<>(this.owners.keySet());
        all.addAll(ownerNames.keySet());
        for (UUID owner : all) {
            CompoundTag o = new CompoundTag();
            o.store("owner", UUIDUtil.CODEC, owner);
            o.putString("name", ownerNames.getOrDefault(owner, ""));
            Rules r = this.owners.get(owner);
            // Name-only owners get no everyone or players keys, which load turns back into default
            // rules.
            if (r != null) {
                o.putInt("everyone", r.everyone);
                ListTag players = new ListTag();
                r.players.forEach((id, flags) -> {
                    CompoundTag p = new CompoundTag();
                    p.store("id", UUIDUtil.CODEC, id);
                    p.putInt("flags", flags);
                    p.putString("name", r.names.getOrDefault(id, ""));
                    players.add(p);
                });
                o.put("players", players);
            }
            owners.add(o);
        }
        tag.put("owners", owners);
        return tag;
    }
}
