// Stand-in for Minecraft's EntityPredicate: only the advancement codec nexus_systems names.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;

public final class EntityPredicate {
    /**
     * Ignores its input; the game's codec parses conditions.
     */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.unit(ContextAwarePredicate::new);

    private EntityPredicate() {
    }
}
