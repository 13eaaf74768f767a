// Stand-in for Minecraft's ItemEnchantments: only what nexus_systems calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

/** Enchantment id to level, as set on a stack by ItemStack.enchant. */
public record ItemEnchantments(Map<String, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(ItemEnchantments::new, ItemEnchantments::levels);

    public ItemEnchantments {
        levels = Map.copyOf(levels);
    }

    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<String, Integer> copy = new LinkedHashMap<>(levels);
        if (level <= 0) copy.remove(enchantment.getRegisteredName());
        else copy.put(enchantment.getRegisteredName(), level);
        return new ItemEnchantments(copy);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment.getRegisteredName(), 0);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public void addToTooltip(Consumer<Component> lines) {
        levels.forEach((id, level) -> {
            String[] parts = id.split(":", 2);
            String key = parts.length == 2 ? "enchantment." + parts[0] + "." + parts[1] : "enchantment." + id;
            // The level is always appended here; the game omits it for level 1 of an enchantment
            // whose maximum is 1.
            lines.accept(Component.translatable(key).append(" ").append(Component.translatable("enchantment.level." + level)));
        });
    }
}
