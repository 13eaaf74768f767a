// Stand-in for Minecraft's Ingredient: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * A set of items a slot accepts: listed items, or an item tag. In JSON an item id,
 * "#tag", or a list of those.
 */
public final class Ingredient implements Predicate<ItemStack> {
    /**
     * Minecraft's codec rejects an empty list and air; this one turns an empty list into an
     * ingredient that accepts nothing.
     */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Pair<List<String>, T>> names = Codec.STRING.listOf().decode(ops, input);
            if (names.isError()) names = Codec.STRING.decode(ops, input).map(p -> p.mapFirst(List::of));
            return names.map(p -> p.mapFirst(Ingredient::parse));
        }

        @Override
        public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
            List<String> names = input.names();
            return names.size() == 1 ? Codec.STRING.encode(names.get(0), ops, prefix) : Codec.STRING.listOf().encode(names, ops, prefix);
        }
    };
    /**
     * Minecraft sends the holder set as registry ids or a tag key; this stub sends the JSON names
     * as strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).<RegistryFriendlyByteBuf>cast().map(Ingredient::parse, Ingredient::names);

    private final List<Item> items;
    @Nullable private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).distinct().toList(), null);
    }

    public static Ingredient of(Stream<? extends ItemLike> items) {
        return new Ingredient(items.map(ItemLike::asItem).distinct().toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    private static Ingredient parse(List<String> names) {
        if (names.size() == 1 && names.get(0).startsWith("#")) {
            return of(TagKey.create(Registries.ITEM, Identifier.parse(names.get(0).substring(1))));
        }
        List<Item> items = new ArrayList<>();
        for (String name : names) items.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(name)));
        return new Ingredient(List.copyOf(items), null);
    }

    private List<String> names() {
        if (tag != null) return List.of("#" + tag.location());
        return items.stream().map(i -> BuiltInRegistries.ITEM.getKey(i).toString()).toList();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    /** Every item this ingredient accepts. */
    public Stream<Item> items() {
        if (tag == null) return items.stream();
        List<Item> tagged = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (new ItemStack(item).is(tag)) tagged.add(item);
        }
        return tagged.stream();
    }

    public boolean isEmpty() {
        return tag == null && items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && items.equals(other.items) && java.util.Objects.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + java.util.Objects.hashCode(tag);
    }
}
