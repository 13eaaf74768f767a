// Stand-in for Minecraft's DyeItem: only what nexus_systems calls.
package net.minecraft.world.item;

/** A dye; its colour is the stack's DataComponents.DYE. */
public class DyeItem extends Item {
    public DyeItem(Properties properties) {
        super(properties);
    }
}
