package dev.nexus.core.storage;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * An item <em>template</em> — item type plus data components, no count — used as
 * a map key for inventories and recipes.
 *
 * <p>Equality is {@link ItemStack#isSameItemSameComponents(ItemStack, ItemStack)} on a
 * count-1 copy, and the hash code is {@link ItemStack#hashItemAndComponents(ItemStack)}
 * of the same stack, so the two agree.
 *
 * <p>Values are immutable and carry a cached hash code.
 */
public final class ItemKey {
    /**
     * Persists the key as an {@link ItemStackTemplate} (item + data components)
     * rather than an {@link ItemStack}.
     */
    public static final Codec<ItemKey> CODEC =
            ItemStackTemplate.CODEC.xmap(tpl -> new ItemKey(tpl.create().copyWithCount(1)), key -> ItemStackTemplate.fromNonEmptyStack(key.stack));

    /**
     * Network codec for the key. The decoded stack is copied with count 1 so the
     * client-side key stays the same template as the server one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemKey>
            STREAM_CODEC =
                    ItemStack.STREAM_CODEC.map(s -> new ItemKey(s.copyWithCount(1)), key -> key.stack);

    /**
     * Always a count-1 stack, because every construction path forces or defaults the count to 1.
     */
    private final ItemStack stack;
    private final int hash;

    private ItemKey(ItemStack stack) {
        this.stack = stack;
        // Hash over item and components, matching what equals compares.
        this.hash = ItemStack.hashItemAndComponents(stack);
    }

    /** Canonical key for a stack with count forced to 1, or {@code null} for an empty stack. */
    @Nullable
    public static ItemKey of(ItemStack stack) {
        // The copy detaches the key from the caller's stack, and forcing count 1 makes a stack of
        // 5 and a stack of 64 of one item equal keys.
        return stack.isEmpty() ? null : new ItemKey(stack.copyWithCount(1));
    }

    /** Canonical key for a bare item (no components). */
    public static ItemKey of(ItemLike item) {
        // A fresh ItemStack of an item has count 1 and no component changes.
        return new ItemKey(new ItemStack(item));
    }

    public Item item() {
        return stack.getItem();
    }

    /** A fresh stack of this template with the given count. */
    public ItemStack toStack(int count) {
        // Returns a copy, so the caller may change or consume it freely.
        return stack.copyWithCount(count);
    }

    /**
     * This template's stack WITHOUT copying, for read-only uses such as rendering and tooltips.
     * Callers must treat it as immutable; use {@link #matches} to compare and
     * {@link #toStack} for a mutable copy.
     */
    public ItemStack displayStack() {
        return stack;
    }

    /**
     * Does {@code other} represent the same item with the same components? Count is ignored;
     * an empty stack never matches.
     */
    public boolean matches(ItemStack other) {
        // Checked first so an empty stack is rejected before the component comparison runs.
        return !other.isEmpty() && ItemStack.isSameItemSameComponents(this.stack, other);
    }

    public int maxStackSize() {
        return stack.getMaxStackSize();
    }

    /**
     * The namespace of the item's registry name — the mod that owns it ({@code "minecraft"}
     * for vanilla items), resolved via {@link BuiltInRegistries#ITEM}.
     */
    public String modId() {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
    }

    /**
     * The registry name of this item's type (e.g. {@code "minecraft:stone"}).
     * Component variants of one item share this name; {@link #toString()} disambiguates them.
     */
    public String registryName() {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    @Override
    public boolean equals(Object o) {
        // Unequal cached hashes reject cheaply before the component comparison. Equal hashes still
        // need the full check.
        return this == o || (o instanceof ItemKey other
                && hash == other.hash
                && ItemStack.isSameItemSameComponents(this.stack, other.stack));
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        // Registry name + the data-component patch, so component variants of one item stay
        // tellable apart.
        var patch = stack.getComponentsPatch();
        // An empty patch adds nothing, so a plain item prints as its bare registry name.
        return registryName() + (patch.isEmpty() ? "" : patch.toString());
    }

    /**
     * Null-safe, so two nulls count as the same and null never equals a key.
     */
    public static boolean same(@Nullable ItemKey a, @Nullable ItemKey b) {
        return Objects.equals(a, b);
    }
}
