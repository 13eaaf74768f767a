// Stand-in for Minecraft's ItemStack: only what nexus_systems calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/** An item, a count and the data components set on it over the item's defaults. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /**
     * Any int is accepted as the count here, while the game's codec rejects counts outside 1 to
     * 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));

    /** Like CODEC, but an empty stack is saved as nothing and read back as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Pair<ItemStack, T>> stack = CODEC.decode(ops, input);
            // Any decode failure gives EMPTY with no error here; the game gives EMPTY only for an
            // empty map and reports an error for a malformed stack.
            return stack.isError() ? DataResult.success(Pair.of(EMPTY, input)) : stack;
        }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = ByteBufCodecs.VAR_INT.decode(buf);
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.getValue(ByteBufCodecs.IDENTIFIER.decode(buf));
            DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
            return new ItemStack(item, count, patch);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                ByteBufCodecs.VAR_INT.encode(buf, 0);
                return;
            }
            ByteBufCodecs.VAR_INT.encode(buf, stack.count);
            // The item is written as its registry name here; the game writes the item's numeric
            // network id instead.
            ByteBufCodecs.IDENTIFIER.encode(buf, BuiltInRegistries.ITEM.getKey(stack.item));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public ItemStack(ItemLike item, int count, DataComponentPatch patch) {
        this(item, count);
        applyComponents(patch);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.components.putAll(components);
        return out;
    }

    public boolean is(ItemLike item) {
        return getItem() == item.asItem();
    }

    public boolean is(TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamaged();
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = components.get(type);
        return (T) (value != null || isEmpty() ? value : item.defaults.get(type));
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        // Removing only drops the stack's own entry, so the item's default shows through again in
        // get, and the patch records no removal; in the game, setting null on a type that has a
        // default hides that default.
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    /** The item's default components overlaid with the ones set on this stack. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        if (!isEmpty()) item.defaults.forEach((type, value) -> put(builder, type, value));
        components.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        components.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get());
            else components.remove(e.getKey());
        }
    }

    // ---- damage and enchantments ----

    public boolean isDamageableItem() {
        return getItem().getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments old = getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        set(DataComponents.ENCHANTMENTS, old.with(enchantment, level));
    }

    // ---- names and tooltips ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets only; the game also colours the name by rarity and attaches a hover event
        // showing the stack.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Only the name, the enchantments, the item's own lines and, in advanced mode, the
        // registry id are added; the game adds more, such as lore and attribute modifiers.
        lines.add(getHoverName());
        getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).addToTooltip(lines::add);
        getItem().appendHoverText(this, context, net.minecraft.world.item.component.TooltipDisplay.DEFAULT, lines::add, flag);
        if (flag.isAdvanced()) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()));
        return lines;
    }

    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        // Always empty, and the item is never asked as it is in the game.
        return Optional.empty();
    }

    public void onCraftedBy(Player player, int amount) {
        // The amount is ignored, so no crafted-item statistic is awarded as it is in the game.
        getItem().onCraftedBy(this, player);
    }

    /** NeoForge's burn time lookup: the fuel value of this stack for the given recipe type. */
    public int getBurnTime(@Nullable net.minecraft.world.item.crafting.RecipeType<?> recipeType,
                           net.minecraft.world.level.block.entity.FuelValues fuelValues) {
        return fuelValues.burnDuration(this);
    }

    public net.minecraft.world.InteractionResult onItemUseFirst(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    /** A pickaxe of a high enough tier for a block that needs one (stone 1, iron 2, diamond 3). */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        Item item = getItem();
        // Only these three pickaxes count, and NEEDS_DIAMOND_TOOL is never tested, so a stone
        // pickaxe passes for a block tagged only that way; the game decides from the item's tool
        // rules.
        int tier = item == Items.DIAMOND_PICKAXE ? 3 : item == Items.IRON_PICKAXE ? 2 : item == Items.STONE_PICKAXE ? 1 : 0;
        if (tier == 0 || !state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)) return false;
        if (state.is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL)) return tier >= 2;
        if (state.is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL)) return tier >= 1;
        return true;
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.neoforged.neoforge.common.CommonHooks.onPlaceItemIntoWorld(context);
    }

    // ---- comparisons ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        // The stacks' own entries are compared, so setting a value equal to the item's default
        // makes a stack differ; the game drops such an entry and treats the stacks as equal.
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
