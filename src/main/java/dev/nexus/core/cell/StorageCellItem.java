/*
 * Defines the storage cell item: it reads filter keys and upgrade cards from item components into
 * a CellFilter, opens the filter menu on use, assigns a lasting random id on demand, and renders
 * the tooltip and durability bar from a stored CellSummary. filterOf is the shared parser, and the
 * tooltip calls it on every render. The tooltip counts, isNonEmptyCell and the bar methods all
 * read the same CELL_SUMMARY component, which this class only reads and never writes.
 */
package dev.nexus.core.cell;

import dev.nexus.core.storage.ItemKey;
import dev.nexus.menu.CellFilterMenu;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Storage cell item. Supports up to {@value FILTER_SLOTS} filter keys and slotted upgrade cards,
 * both kept as item components.
 */
public final class StorageCellItem extends Item {

    /**
     * Capacity, bar colour and the tooltip's item maximum all come from this tier.
     */
    private final CellTier tier;

    /**
     * Slot count quoted in the class doc; filterOf itself reads however many non-empty entries the
     * component holds.
     */
    public static final int FILTER_SLOTS = 18;
    public static final int CARD_SLOTS = 2;

    public StorageCellItem(Properties properties, CellTier tier) {
        super(properties);
        this.tier = tier;
    }

    public CellTier tier() {
        return tier;
    }

    /** Parses the filter and card components into a runtime filter. */
    public static CellFilter filterOf(ItemStack stack) {
        // A missing filter component yields no keys rather than an error.
        ItemContainerContents contents = stack.get(NexusComponents.CELL_FILTER.get());
        Set<ItemKey> keys = new LinkedHashSet<>();
        if (contents != null) {
            // Keys keep component order in a LinkedHashSet, so the tooltip lists them in slot
            // order and a repeated item counts once; entries whose ItemKey.of is null are dropped.
            for (ItemStackTemplate template : contents.nonEmptyItems()) {
                ItemKey key = ItemKey.of(template.create());
                if (key != null) keys.add(key);
            }
        }
        ItemContainerContents cards = stack.get(NexusComponents.CELL_CARDS.get());
        boolean fuzzy = false;
        boolean inverted = false;
        if (cards != null) {
            // Flags are OR-ed over all cards, so two fuzzy cards act like one and card order has
            // no effect.
            for (ItemStackTemplate card : cards.nonEmptyItems()) {
                fuzzy |= card.is(NexusItems.FUZZY_CARD.get());
                inverted |= card.is(NexusItems.INVERTER_CARD.get());
            }
        }
        // With no keys and neither card, the shared OPEN constant is returned instead of a new
        // filter.
        return keys.isEmpty() && !fuzzy && !inverted ? CellFilter.OPEN : new CellFilter(keys, fuzzy, inverted);
    }

    /** True for the cards a cell accepts. */
    public static boolean isCellCard(ItemStack stack) {
        return stack.is(NexusItems.FUZZY_CARD.get()) || stack.is(NexusItems.INVERTER_CARD.get());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; on the server the hand's ordinal is written into the
        // menu's opening buffer so the client side can build CellFilterMenu for the same hand.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ((ServerPlayer) player).openMenu(
                new SimpleMenuProvider((containerId, inv, p) -> new CellFilterMenu(containerId, inv, hand),
                        stack.getHoverName()),
                buf -> buf.writeVarInt(hand.ordinal()));
        return InteractionResult.CONSUME;
    }

    /** Returns the cell's id, assigning a random one first if it has none. */
    public static UUID ensureId(ItemStack stack) {
        UUID id = stack.get(NexusComponents.CELL_ID.get());
        // The new id is written back into the stack, so later calls on the same stack return it
        // unchanged.
        if (id == null) {
            id = UUID.randomUUID();
            stack.set(NexusComponents.CELL_ID.get(), id);
        }
        return id;
    }

    /** True for a cell holding at least one unit. */
    public static boolean isNonEmptyCell(ItemKey key) {
        // Only storage and fluid cells qualify; any other item gives false even if it carries a
        // summary.
        if (!(key.item() instanceof StorageCellItem) && !(key.item() instanceof FluidCellItem)) return false;
        NexusComponents.CellSummary s = key.displayStack().get(NexusComponents.CELL_SUMMARY.get());
        // A cell with no summary component counts as empty.
        return s != null && s.items() > 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> lines,
                                TooltipFlag flag) {
        // A stack without a summary shows zero items and zero types.
        NexusComponents.CellSummary summary =
                stack.getOrDefault(NexusComponents.CELL_SUMMARY.get(), new NexusComponents.CellSummary(0, 0));
        // Root-locale grouping, so 12345 formats as 12,345 on every client.
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.ROOT);
        lines.accept(Component.translatable(
                        "nexus_systems.tooltip.cell.items", fmt.format(summary.items()), fmt.format(tier.capacity()))
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable(
                        "nexus_systems.tooltip.cell.types", summary.types(), 63)
                .withStyle(ChatFormatting.GRAY));
        CellFilter filter = filterOf(stack);
        if (!filter.isOpen()) {
            lines.accept(Component.translatable(
                            filter.inverted() ? "nexus_systems.tooltip.cell.filter_inverted" : "nexus_systems.tooltip.cell.filter",
                            filter.size())
                    .withStyle(ChatFormatting.GOLD));
            if (filter.fuzzy()) {
                lines.accept(Component.translatable("nexus_systems.tooltip.cell.fuzzy").withStyle(ChatFormatting.GOLD));
            }
            int shown = 0;
            for (ItemKey key : filter.keys()) {
                // Post-increment lets the first four keys print; if a fifth exists, shown is 4
                // there, so a single "..." line replaces it and the rest.
                if (shown++ == 4) {
                    lines.accept(Component.literal("  ...").withStyle(ChatFormatting.DARK_GRAY));
                    break;
                }
                lines.accept(Component.literal("  ").append(key.displayStack().getHoverName())
                        .withStyle(ChatFormatting.GRAY));
            }
        } else {
            // Reached when filterOf's result counts as open; the idle-card line appears only if
            // that filter still carries a card flag.
            if (filter.fuzzy() || filter.inverted()) {
                lines.accept(Component.translatable("nexus_systems.tooltip.cell.cards_idle")
                        .withStyle(ChatFormatting.GOLD));
            }
            lines.accept(Component.translatable("nexus_systems.tooltip.cell.filter_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        NexusComponents.CellSummary s = stack.get(NexusComponents.CELL_SUMMARY.get());
        // Hidden for empty or summary-less cells.
        return s != null && s.items() > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        NexusComponents.CellSummary s =
                stack.getOrDefault(NexusComponents.CELL_SUMMARY.get(), new NexusComponents.CellSummary(0, 0));
        // Fill is clamped to 1 before scaling to 13 pixels, e.g. 250 items in a 1000-capacity tier
        // gives 0.25 × 13 = 3.25, rounded to 3.
        double fill = (double) s.items() / tier.capacity();
        return (int) Math.round(13.0 * Math.min(1.0, fill));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Colour depends only on the tier, not on how full the cell is.
        return tier.color();
    }
}
