// Stand-in for NeoForge's ItemTooltipEvent: only what nexus_systems calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

/** Posted after an item's tooltip lines are gathered; listeners may add lines. */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    @Nullable
    private final Player player;
    private final List<Component> toolTip;
    private final TooltipFlag flags;
    private final Item.TooltipContext context;

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip, TooltipFlag flags,
                            Item.TooltipContext context) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
        this.flags = flags;
        this.context = context;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Nullable
    public Player getEntity() {
        return player;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public TooltipFlag getFlags() {
        return flags;
    }

    public Item.TooltipContext getContext() {
        return context;
    }
}
