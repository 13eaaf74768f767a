// Stand-in for Minecraft's ContextAwarePredicate: an advancement condition (the host has no conditions, so it always holds).
package net.minecraft.advancements.criterion;

public final class ContextAwarePredicate {
}
