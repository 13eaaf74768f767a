package dev.nexus.core.grid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Which antennas pair with which. The registry lives above any single {@link Network}: every
 * antenna reports its link key here, and {@link NetworkManager} walks these pairs during build
 * like face links.
 */
public final class WirelessLinks {

    /**
     * GROUPS (key to positions) and KEYS (position to key) must stay mirror images; update changes
     * both.
     */
    private static final Map<ServerLevel, Map<String, Set<BlockPos>>> GROUPS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, String>> KEYS = new WeakHashMap<>();

    private WirelessLinks() {
    }

    /**
     * Set (or clear, with null) an antenna's link key, and drop the networks a link change can
     * touch: the new group's (join or merge) and the old one's (split).
     */
    public static void update(ServerLevel level, BlockPos pos, @Nullable String key) {
        Map<String, Set<BlockPos>> groups = GROUPS.computeIfAbsent(level, l -> new HashMap<>());
        Map<BlockPos, String> keys = KEYS.computeIfAbsent(level, l -> new HashMap<>());
        // Stored as a key in both maps, so it must not be a mutable position.
        pos = pos.immutable();
        String old = keys.get(pos);
        // No change, including null to null, means nothing is invalidated.
        if (Objects.equals(old, key)) {
            return; // key unchanged
        }
        Set<BlockPos> touched = new HashSet<>();
        touched.add(pos);
        if (old != null) {
            Set<BlockPos> group = groups.get(old);
            if (group != null) {
                group.remove(pos);
                touched.addAll(group); // they may have just lost their partner
                // Empty groups are removed so peers and elsewhere never see them.
                if (group.isEmpty()) {
                    groups.remove(old);
                }
            }
            keys.remove(pos);
        }
        if (key != null) {
            Set<BlockPos> group = groups.computeIfAbsent(key, k -> new HashSet<>());
            group.add(pos);
            touched.addAll(group); // they may have just gained a partner
            keys.put(pos, key);
        }
        // Invalidation is lazy; touched antennas and their face neighbours rebuild on next lookup.
        NetworkManager manager = NetworkManager.get(level);
        for (BlockPos p : touched) {
            manager.invalidate(p);
        }
    }

    /** The antennas currently linked with the same key (including the asking one). */
    public static Set<BlockPos> peers(ServerLevel level, String key) {
        Map<String, Set<BlockPos>> groups = GROUPS.get(level);
        Set<BlockPos> group = groups == null ? null : groups.get(key);
        // Returns a copy, so a build iterating peers is unaffected by later updates.
        return group == null ? Set.of() : Set.copyOf(group);
    }

    /** The same key's antennas in every other dimension (snapshot). */
    public static Map<ServerLevel, Set<BlockPos>> elsewhere(ServerLevel level, String key) {
        Map<ServerLevel, Set<BlockPos>> out = new HashMap<>();
        for (var e : GROUPS.entrySet()) {
            // Identity comparison: only the asking level itself is skipped.
            if (e.getKey() == level) {
                continue;
            }
            Set<BlockPos> group = e.getValue().get(key);
            if (group != null && !group.isEmpty()) {
                out.put(e.getKey(), Set.copyOf(group));
            }
        }
        return out;
    }

    static void forget(ServerLevel level) {
        GROUPS.remove(level);
        KEYS.remove(level);
    }
}
