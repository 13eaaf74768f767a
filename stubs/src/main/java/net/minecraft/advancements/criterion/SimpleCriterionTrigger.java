// Stand-in for Minecraft's SimpleCriterionTrigger: the host has no advancements, so a trigger counts its firings per player.
package net.minecraft.advancements.criterion;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<UUID, Integer> fired = new ConcurrentHashMap<>();

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        fired.merge(player.getUUID(), 1, Integer::sum);
    }

    /** Host side: how often this trigger fired for the player. */
    public int timesTriggered(ServerPlayer player) {
        return fired.getOrDefault(player.getUUID(), 0);
    }

    public interface SimpleInstance {
        Optional<ContextAwarePredicate> player();
    }
}
