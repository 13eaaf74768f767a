/*
 * Names and describes a pattern card from its encoded-pattern component. getName uses the primary
 * output when one is present. The tooltip lists the outputs, the inputs summed per key, a
 * substitution line and a signed priority. A stack without the component keeps the default name
 * and shows only the invalid line.
 */
package dev.nexus.item;

import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.registry.NexusComponents;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The encoded pattern card. Its recipe lives in the encoded-pattern data component
 * ({@link EncodedPattern}); the tooltip lists outputs, merged inputs, substitution and priority.
 */
public final class EncodedPatternItem extends Item {

    public EncodedPatternItem(Properties props) {
        super(props);
    }

    /** A pattern card names itself by its primary output, as a processing or crafting pattern. */
    @Override
    public Component getName(ItemStack stack) {
        var p = stack.get(NexusComponents.ENCODED_PATTERN.get());
        // A missing component, or a pattern with no primary output, falls back to the item's
        // registered name.
        if (p == null || p.primaryOutput() == null) return super.getName(stack);
        return Component.translatable(p.processing() ? "item.nexus_systems.recipe_card.processing"
                : "item.nexus_systems.recipe_card.crafting", p.primaryOutput().displayStack().getHoverName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        EncodedPattern p = stack.get(NexusComponents.ENCODED_PATTERN.get());
        if (p == null) {
            out.accept(Component.translatable("nexus_systems.tooltip.pattern.invalid")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        out.accept(Component.translatable("nexus_systems.tooltip.pattern.produces")
                .withStyle(ChatFormatting.AQUA));
        for (EncodedPattern.Entry e : p.outputs()) {
            // Outputs are printed one line per entry in their stored order, without merging
            // duplicates.
            out.accept(Component.literal("  " + e.count() + "x ")
                    .append(e.key().displayStack().getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }

        out.accept(Component.translatable("nexus_systems.tooltip.pattern.consumes")
                .withStyle(ChatFormatting.GOLD));
        var merged = new LinkedHashMap<ItemKey, Integer>();
        for (EncodedPattern.Entry e : p.inputs()) merged.merge(e.key(), e.count(), Integer::sum);
        merged.forEach((k, n) -> out.accept(Component.literal("  " + n + "x ")
                .append(k.displayStack().getHoverName())
                .withStyle(ChatFormatting.GRAY)));

        if (p.substitutes()) {
            out.accept(Component.translatable("nexus_systems.tooltip.pattern.substitutes")
                    .withStyle(ChatFormatting.GREEN));
        }
        // A zero priority prints nothing. A positive one gets an explicit plus, so 3 shows as +3,
        // while -2 keeps its own minus sign.
        if (p.priority() != 0) {
            out.accept(Component.translatable("nexus_systems.tooltip.pattern.priority",
                    (p.priority() > 0 ? "+" : "") + p.priority()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
