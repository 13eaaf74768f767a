// Stand-in for Minecraft's ServerAdvancementManager: the advancements read from data/*/advancement/*.json and each
// player's progress (kept in memory), granted as triggers fire and announced in chat when made.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagLoader;
import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager {
    /** A criterion: its trigger (null when the host has no such trigger) and its conditions, read by the trigger's codec. */
    private record Criterion(@Nullable CriterionTrigger<?> trigger, @Nullable Object conditions) {
    }

    /** An advancement: the title its display shows (none: never announced) and its criteria by name, all required. */
    private record Advancement(@Nullable Component title, Map<String, Criterion> criteria) {
    }

    /**
     * Advancements here keep no parent, no rewards and no requirement groups; Minecraft reads all
     * of these and can make an advancement need only some of its criteria.
     */
    private final Map<Identifier, Advancement> advancements = new LinkedHashMap<>();
    /** Per player: the criteria granted, by advancement. */
    private final Map<UUID, Map<Identifier, Set<String>>> progress = new HashMap<>();

    /** Reads every advancement file (the last one found for an id wins), with the registered triggers' codecs. */
    public static ServerAdvancementManager load() {
        ServerAdvancementManager manager = new ServerAdvancementManager();
        for (Map.Entry<Identifier, List<JsonElement>> file : TagLoader.listJson("advancement").entrySet()) {
            JsonObject json = file.getValue().get(file.getValue().size() - 1).getAsJsonObject();
            Map<String, Criterion> criteria = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) {
                JsonObject criterion = c.getValue().getAsJsonObject();
                // A trigger id that is not registered leaves a criterion that is never granted, so
                // its advancement is never made; Minecraft rejects such an advancement when it
                // loads.
                CriterionTrigger<?> trigger = BuiltInRegistries.getOrCreate(Registries.TRIGGER_TYPE)
                        .getValue(Identifier.parse(criterion.get("trigger").getAsString()));
                JsonElement conditions = criterion.has("conditions") ? criterion.get("conditions") : new JsonObject();
                criteria.put(c.getKey(), new Criterion(trigger, trigger == null ? null : trigger.codec()
                        .parse(JsonOps.INSTANCE, conditions).getOrThrow(m -> new IllegalStateException(
                                "Bad criterion " + c.getKey() + " of advancement " + file.getKey() + ": " + m))));
            }
            JsonObject display = json.getAsJsonObject("display");
            Component title = display == null ? null : ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, display.get("title"))
                    .getOrThrow(m -> new IllegalStateException("Bad title of advancement " + file.getKey() + ": " + m));
            manager.advancements.put(file.getKey(), new Advancement(title, criteria));
        }
        return manager;
    }

    /**
     * The trigger fired for the player: each criterion naming it whose conditions pass the test is granted; an
     * advancement whose criteria are then all granted is made, and announced to every player.
     */
    @SuppressWarnings("unchecked")
    public <T> void trigger(ServerPlayer player, CriterionTrigger<T> trigger, Predicate<T> test) {
        // Progress stays only in this map and is never saved, unlike Minecraft, which keeps it in
        // each player's advancement file.
        Map<Identifier, Set<String>> granted = progress.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
        for (Map.Entry<Identifier, Advancement> a : advancements.entrySet()) {
            Set<String> done = granted.computeIfAbsent(a.getKey(), k -> new HashSet<>());
            Map<String, Criterion> criteria = a.getValue().criteria();
            if (done.size() == criteria.size()) continue;
            criteria.forEach((name, c) -> {
                if (c.trigger() == trigger && test.test((T) c.conditions())) done.add(name);
            });
            // The announcement ignores the display's announce_to_chat flag and the
            // announceAdvancements game rule, both of which Minecraft checks, and no rewards are
            // given.
            if (done.size() < criteria.size() || a.getValue().title() == null) continue;
            Component made = Component.translatableWithFallback("chat.type.advancement.task", "%s has made the advancement %s",
                    player.getDisplayName(), Component.literal("[").append(a.getValue().title()).append("]"));
            for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) p.sendSystemMessage(made);
        }
    }
}
