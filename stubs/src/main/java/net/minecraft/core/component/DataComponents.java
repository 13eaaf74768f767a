// Stand-in for Minecraft's DataComponents: the vanilla component types nexus_systems and the host's items use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Locale;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /** Kept as plain text. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b
            .persistent(Codec.STRING.xmap(Component::literal, Component::getString))
            .networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    /**
     * Saves damage with a plain Codec.INT, so a negative value loads back as written. Minecraft
     * saves damage with a codec that rejects negative numbers.
     */
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<DyeColor> DYE = register("dye", b -> b
            .persistent(Codec.STRING.xmap(s -> DyeColor.valueOf(s.toUpperCase(Locale.ROOT)), d -> d.name().toLowerCase(Locale.ROOT)))
            .networkSynchronized(ByteBufCodecs.VAR_INT.map(i -> DyeColor.values()[i], DyeColor::ordinal)));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b
            .persistent(ItemEnchantments.CODEC)
            .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(ItemEnchantments.CODEC)));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String id, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(id),
                builder.apply(DataComponentType.builder()).build());
    }
}
