// Stand-in for Minecraft's Item: only what nexus_systems calls.
package net.minecraft.world.item;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    /** Block to item, filled by {@link BlockItem#registerBlocks} when a block item is made. */
    public static final Map<Block, Item> BY_BLOCK = new java.util.HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    @Nullable private final ItemStackTemplate craftingRemainder;
    /** The components every stack of this item has unless the stack sets its own. */
    final Map<DataComponentType<?>, Object> defaults;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        // Rarity and the fire-resistant flag are kept on Properties but nothing reads them back,
        // unlike the game, where rarity colours the name and fire resistance keeps the dropped
        // item from burning.
        this.rarity = properties.rarity;
        this.craftingRemainder = properties.craftingRemainder;
        this.defaults = Map.copyOf(properties.components);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Item> builtInRegistryHolder() {
        return (Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        // The stack is ignored, and the name is always built from the registry key; the game reads
        // the stack's item-name component instead.
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** NeoForge's hook run before the block is used. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        // Always false, so enchanted stacks never glint here; the game's default returns true for
        // an enchanted stack.
        return false;
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        // Always pure green; the game shifts the bar from green toward red as damage rises.
        return 0x00FF00;
    }

    /** What is left in the grid or fuel slot after one of this item is used up, or null. */
    @Nullable
    public ItemStackTemplate getCraftingRemainder(ItemStack stack) {
        return craftingRemainder;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
    }

    public void onCraftedBy(ItemStack stack, Player player) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }

    /** What tooltip code may look up; the stand-in keeps the level. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable Level level();

        static TooltipContext of(@Nullable Level level) {
            return () -> level;
        }
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        @Nullable ItemStackTemplate craftingRemainder;
        final Map<DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainder = new ItemStackTemplate(item, 1);
            return this;
        }
    }
}
