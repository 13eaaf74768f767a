package dev.nexus.block;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Opt-in hook letting a block describe itself in its item's tooltip.
 */
public interface TooltipBlock {
	/** Add lines for an item displaying this block. */
	void appendTooltip(ItemStack stack, Item.TooltipContext context, Consumer<Component> tooltip, TooltipFlag flag);
}
