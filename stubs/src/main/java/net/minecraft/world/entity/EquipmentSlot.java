// Stand-in for Minecraft's EquipmentSlot: only what nexus_systems calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
