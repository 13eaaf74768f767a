// Stand-in for Minecraft's SimpleCriterionTrigger: firing it for a player hands it to the server's advancements.
package net.minecraft.advancements.criterion;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        player.getServer().getAdvancements().trigger(player, this, test);
    }

    public interface SimpleInstance {
        Optional<ContextAwarePredicate> player();
    }
}
