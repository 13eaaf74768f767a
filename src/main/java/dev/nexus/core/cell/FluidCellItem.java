/*
 * Defines a fluid cell item whose capacity comes from its tier's ordinal. The tooltip and bar are
 * drawn from the stack's CELL_SUMMARY component, so the item reads a summary and never the stored
 * fluids themselves. A stack without the component shows as empty and has no bar.
 */
package dev.nexus.core.cell;

import dev.nexus.registry.NexusComponents;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A fluid storage cell; capacity grows fourfold per tier. */
public final class FluidCellItem extends Item {

    /** Per-cell fluid type cap. */
    public static final int MAX_TYPES = 18;

    private final CellTier tier;

    public FluidCellItem(Properties properties, CellTier tier) {
        super(properties);
        this.tier = tier;
    }

    public CellTier tier() {
        return tier;
    }

    /** 64k mB ×4 per tier. */
    public long capacity() {
        // Multiplies 64,000 by 4 for each tier step: 64,000 for BASIC up to 4,096,000 for
        // ULTIMATE.
        return 64_000L << (2 * tier.ordinal());
    }

    public static String suffix(CellTier tier) {
        // Bucket label from the same shift: "64b", "256b", "1024b" or "4096b".
        return (64 << (2 * tier.ordinal())) + "b";
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        NexusComponents.CellSummary s =
                stack.getOrDefault(NexusComponents.CELL_SUMMARY.get(), new NexusComponents.CellSummary(0L, 0));
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.ROOT);
        // Amounts are in mB and shown as whole buckets by integer division, so 500 stored shows as
        // 0.
        lines.accept(Component.translatable("nexus_systems.tooltip.fluid_cell.amount",
                fmt.format(s.items() / 1000L),
                fmt.format(capacity() / 1000L))
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("nexus_systems.tooltip.cell.types",
                s.types(), MAX_TYPES).withStyle(ChatFormatting.GRAY));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        NexusComponents.CellSummary s = stack.get(NexusComponents.CELL_SUMMARY.get());
        // The bar is hidden when the component is absent or the cell is empty.
        return s != null && s.items() > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        NexusComponents.CellSummary s =
                stack.getOrDefault(NexusComponents.CELL_SUMMARY.get(), new NexusComponents.CellSummary(0L, 0));
        // Scales the bar to 13 pixels and caps it at full, for example 64,000 of 64,000 gives 13
        // and 16,000 gives 3.25, which rounds to 3.
        return (int) Math.round(13.0 * Math.min(1.0, s.items() / (double) capacity()));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x3F8CF5; // water blue
    }
}
