package dev.nexus.core.virtual;

import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Factory and inspection helpers for portion {@link ItemKey}s.
 */
public final class VirtualKeys {

    private VirtualKeys() {}

    // --- minting --------------------------------------------------------

    public static ItemKey fluid(FluidKey key) {
        // Only the content component is set, so the minted key passes isVirtual.
        ItemStack stack = new ItemStack(NexusItems.FLUID_PORTION.get());
        stack.set(NexusComponents.FLUID_CONTENT.get(), key);
        return ItemKey.of(stack);
    }

    public static ItemKey chemical(ChemicalKey key) {
        ItemStack stack = new ItemStack(NexusItems.CHEMICAL_PORTION.get());
        stack.set(NexusComponents.CHEMICAL_CONTENT.get(), key);
        return ItemKey.of(stack);
    }

    // --- inspection -----------------------------------------------------

    /** {@code true} for a fluid or chemical portion carrying its content, EXCEPT packed capsules. */
    public static boolean isVirtual(@Nullable ItemKey key) {
        if (key == null) return false;
        ItemStack s = key.displayStack();
        // The item must match its own content component; a fluid portion stamped only with a
        // chemical component is not virtual.
        boolean portion = s.getItem() == NexusItems.FLUID_PORTION.get() && s.has(NexusComponents.FLUID_CONTENT.get())
                || s.getItem() == NexusItems.CHEMICAL_PORTION.get() && s.has(NexusComponents.CHEMICAL_CONTENT.get());
        return portion && !s.has(NexusComponents.PACKED_AMOUNT.get());
    }

    public static @Nullable FluidKey fluidOf(@Nullable ItemKey key) {
        // isVirtual accepts either kind, so this is null for a chemical portion because it has no
        // fluid component.
        return isVirtual(key) ? key.displayStack().get(NexusComponents.FLUID_CONTENT.get()) : null;
    }

    public static @Nullable ChemicalKey chemicalOf(@Nullable ItemKey key) {
        return isVirtual(key) ? key.displayStack().get(NexusComponents.CHEMICAL_CONTENT.get()) : null;
    }

    // --- content extraction ---------------------------------------------

    /**
     * The portion key a physical item's contents would become, or {@code null} when it carries
     * none. Fluid wins over chemical; of several chemicals, the first is used.
     */
    public static @Nullable ItemKey contentKey(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Empty fluid, or fluid that FluidKey.of rejects, falls through to the chemical check.
        FluidStack fluid = FluidUtil.getFluidContained(stack).orElse(null);
        if (fluid != null && !fluid.isEmpty()) {
            FluidKey k = FluidKey.of(fluid);
            if (k != null) return fluid(k);
        }
        List<ChemicalKey> chemicals = ChemicalBridge.keysIn(stack);
        // Only the first chemical is kept; any others in the same item are not represented.
        return chemicals.isEmpty() ? null : chemical(chemicals.get(0));
    }

    /**
     * The key an item is watched by: its content portion when {@code contents} is set and it
     * carries any, the plain item key otherwise.
     */
    public static @Nullable ItemKey watched(ItemStack stack, boolean contents) {
        if (!contents) {
            return ItemKey.of(stack);
        }
        ItemKey inside = contentKey(stack);
        return inside != null ? inside : ItemKey.of(stack);
    }

    /** Formats an amount in mB as mB, buckets with one decimal, whole buckets, or thousands of buckets. */
    public static String amountText(long mB) {
        // Worked values: 999 gives "999 mB", 1500 gives "1.5 B", 2000 gives "2 B", 150500 gives
        // "150 B". Negative amounts take this first branch.
        if (mB < 1000) return mB + " mB";
        if (mB < 100_000 && mB % 1000 != 0) return String.format(Locale.ROOT, "%.1f B", mB / 1000.0);
        long b = mB / 1000;
        // Integer division truncates: 12345000 mB is 12345 B and shows as "12K B".
        return (b >= 10_000 ? (b / 1000) + "K" : Long.toString(b)) + " B";
    }

    // --- capsules -------------------------------------------------------

    /** A capsule of {@code amount} mB of the given portion's content. Capsule identity is the
        component, not a separate item id. */
    public static ItemStack capsule(ItemKey portion, long amount) {
        // The amount lives in the component; the stack count stays 1.
        ItemStack stack = portion.toStack(1);
        stack.set(NexusComponents.PACKED_AMOUNT.get(), amount);
        return stack;
    }

    /** A capsule's content portion key (its marker stripped), or {@code null} for any other item. */
    public static @Nullable ItemKey portionOfCapsule(ItemStack stack) {
        if (!stack.has(NexusComponents.PACKED_AMOUNT.get())) return null;
        // The count is forced to 1 and the marker removed, so the key is built like a minted
        // portion key. A marked non-portion item then fails isVirtual.
        ItemStack copy = stack.copyWithCount(1);
        copy.remove(NexusComponents.PACKED_AMOUNT.get());
        ItemKey key = ItemKey.of(copy);
        return isVirtual(key) ? key : null;
    }
}
