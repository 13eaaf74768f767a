// Stand-in for Minecraft's ItemContainerContents: only what nexus_systems calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** A fixed list of slots, each empty or holding a template; value-equal. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /**
     * Minecraft's codec writes each non-empty stack with its slot index and allows at most 256
     * entries; this one writes the plain slot list, empties included, with no limit.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf()
            .xmap(ItemContainerContents::fromItems, ItemContainerContents::stacks);
    /**
     * Minecraft caps this list at 256 stacks; this stub sets no cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list())
                    .map(ItemContainerContents::fromItems, ItemContainerContents::stacks);

    private final List<Optional<ItemStackTemplate>> slots;

    private ItemContainerContents(List<Optional<ItemStackTemplate>> slots) {
        this.slots = slots;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        List<Optional<ItemStackTemplate>> slots = new ArrayList<>(last);
        for (int i = 0; i < last; i++) {
            ItemStack stack = items.get(i);
            slots.add(stack.isEmpty() ? Optional.empty() : Optional.of(ItemStackTemplate.fromNonEmptyStack(stack)));
        }
        return new ItemContainerContents(List.copyOf(slots));
    }

    private List<ItemStack> stacks() {
        List<ItemStack> out = new ArrayList<>(slots.size());
        for (Optional<ItemStackTemplate> slot : slots) out.add(slot.map(ItemStackTemplate::create).orElse(ItemStack.EMPTY));
        return out;
    }

    /** Copies the slots into the list, padding with EMPTY. */
    public void copyInto(List<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) {
            target.set(i, i < slots.size() ? slots.get(i).map(ItemStackTemplate::create).orElse(ItemStack.EMPTY) : ItemStack.EMPTY);
        }
    }

    public Iterable<ItemStackTemplate> nonEmptyItems() {
        return slots.stream().flatMap(Optional::stream).toList();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemContainerContents other && slots.equals(other.slots);
    }

    @Override
    public int hashCode() {
        return slots.hashCode();
    }
}
