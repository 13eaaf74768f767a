// Stand-in for Minecraft's ItemStackTemplate: only what nexus_systems calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.ItemLike;

/** An immutable description of a non-empty stack: item, count and component patch. */
public record ItemStackTemplate(Item item, int count, DataComponentPatch components) {
    public static final Codec<ItemStackTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStackTemplate::item),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStackTemplate::components)
    ).apply(i, ItemStackTemplate::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC =
            ItemStack.STREAM_CODEC.map(ItemStackTemplate::fromNonEmptyStack, ItemStackTemplate::create);

    public ItemStackTemplate(Item item, int count) {
        this(item, count, DataComponentPatch.EMPTY);
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack has no template");
        return new ItemStackTemplate(stack.getItem(), stack.getCount(), stack.getComponentsPatch());
    }

    public boolean is(ItemLike item) {
        return this.item == item.asItem();
    }

    public ItemStack create() {
        return new ItemStack(item, count, components);
    }
}
