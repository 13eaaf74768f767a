// Stand-in for Minecraft's Enchantments: only what nexus_systems calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The enchantments the mod names, registered in the host's enchantment registry. */
public final class Enchantments {
    private Enchantments() {}

    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");
    public static final ResourceKey<Enchantment> LOOTING = register("looting");

    private static ResourceKey<Enchantment> register(String name) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
        // Registered here on class load; the game's Enchantments only makes keys, filled from
        // data.
        Registry.register(BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT), key, new Enchantment(name));
        return key;
    }
}
