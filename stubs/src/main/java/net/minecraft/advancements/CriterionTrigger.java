// Stand-in for Minecraft's CriterionTrigger (an advancement trigger type): only what nexus_systems calls.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

public interface CriterionTrigger<T> {
    Codec<T> codec();
}
