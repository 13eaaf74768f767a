/*
 * Registers one advancement trigger, order_completed, whose instances carry only an optional
 * player predicate; calling trigger(player) awards every advancement that uses it and whose
 * predicate fits that player.
 */
package dev.nexus.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Advancement triggers of the mod.
 */
public final class NexusTriggers {
    public static final DeferredRegister<CriterionTrigger<?>> REGISTER =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "nexus_systems");

    /** Fired for the requester when one of their crafting orders completes. */
    public static final DeferredHolder<CriterionTrigger<?>, OrderCompletedTrigger> ORDER_COMPLETED =
            REGISTER.register("order_completed", OrderCompletedTrigger::new);

    /** A trigger with no conditions beyond the optional player predicate. */
    public static final class OrderCompletedTrigger extends SimpleCriterionTrigger<OrderCompletedTrigger.Instance> {
        /**
         * Decodes the criterion's conditions from advancement files into Instance.
         */
        @Override
        public Codec<Instance> codec() {
            return Instance.CODEC;
        }

        /**
         * The condition always passes, so every listening instance fires when its player
         * predicate, which SimpleCriterionTrigger checks, matches this player.
         */
        public void trigger(ServerPlayer player) {
            trigger(player, instance -> true);
        }

        public record Instance(Optional<ContextAwarePredicate> player) implements SimpleCriterionTrigger.SimpleInstance {
            /**
             * The player field is optional in the advancement file; leaving it out gives
             * Optional.empty, which places no condition on the player.
             */
            public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                    EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player)
            ).apply(i, Instance::new));
        }
    }

    /**
     * Private so no instances are created outside this class.
     */
    private NexusTriggers() {
    }
}
