/*
 * Shows two fixed tooltip lines on a plain item: a hint key given at construction, and a usage key
 * that defaults to a shared one.
 */
package dev.nexus.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A simple card item whose tooltip shows a hint line and a line telling where the card is used.
 */
public final class CardItem extends Item {

    private final String hint;
    private final String where;

    /**
     * Falls back to the shared nexus_systems.tooltip.card_where key when no usage key is given.
     */
    public CardItem(Properties props, String hint) {
        this(props, hint, "nexus_systems.tooltip.card_where");
    }

    public CardItem(Properties props, String hint, String where) {
        super(props);
        this.hint = hint;
        this.where = where;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> add, TooltipFlag flag) {
        // Both strings are used as translation keys, with hint in gray shown above where in dark
        // gray.
        add.accept(Component.translatable(hint).withStyle(ChatFormatting.GRAY));
        add.accept(Component.translatable(where).withStyle(ChatFormatting.DARK_GRAY));
    }
}
