// Stand-in for Minecraft's IntProvider: a range of ints (experience drops here).
package net.minecraft.util.valueproviders;

/**
 * Empty here; Minecraft's IntProvider declares sample, getMinValue and getMaxValue.
 */
public abstract class IntProvider {
}
