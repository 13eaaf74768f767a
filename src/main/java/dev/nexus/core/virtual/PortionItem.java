package dev.nexus.core.virtual;

import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.integration.mekanism.MekanismChemicals;
import dev.nexus.registry.NexusComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A portion item whose content is a fluid or chemical key carried as a data component. A portion
 * stamped with the {@code nexus_systems:packed_amount} component is a capsule holding that amount.
 */
public final class PortionItem extends Item {

    /**
     * Fixed at construction, this picks which content component is read, so one class serves both
     * the fluid and the chemical portion item.
     */
    private final boolean chemical;

    public PortionItem(Properties properties, boolean chemical) {
        super(properties);
        this.chemical = chemical;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component what = contentName(stack);
        // Only the component's presence marks a capsule; a packed amount of 0 still names the
        // stack as a capsule.
        Long packed = stack.get(NexusComponents.PACKED_AMOUNT.get());
        if (packed != null) {
            // Capsule: the packed amount goes on the name.
            return Component.translatable("item.nexus_systems.portion.capsule", what,
                    VirtualKeys.amountText(packed));
        }
        return Component.translatable("item.nexus_systems.portion.mb", what);
    }

    /** The name of the content this portion or capsule carries. */
    public Component contentName(ItemStack stack) {
        if (chemical) {
            ChemicalKey key = stack.get(NexusComponents.CHEMICAL_CONTENT.get());
            return key == null ? Component.translatable("item.nexus_systems.chemical_portion") : ChemicalNames.name(key);
        }
        FluidKey key = stack.get(NexusComponents.FLUID_CONTENT.get());
        return key == null ? Component.translatable("item.nexus_systems.fluid_portion") : key.displayStack().getHoverName();
    }

    /**
     * The hint switches on the same packed-amount test as getName, so a capsule's name and hint
     * always agree.
     */
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable(stack.has(NexusComponents.PACKED_AMOUNT.get())
                        ? "item.nexus_systems.portion.capsule_hint"
                        : "item.nexus_systems.portion.hint")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Chemical naming is Mekanism-gated; kept in a nested holder so the Mekanism types are only
        resolved when the bridge is available. */
    private static final class ChemicalNames {
        static Component name(ChemicalKey key) {
            // Without the bridge the raw registry name is shown untranslated.
            if (!ChemicalBridge.available()) {
                return Component.literal(key.registryName());
            }
            return MekanismChemicals.name(key);
        }
    }
}
