// Stand-in for AE2's AEFluidKey: only what nexus_systems calls.
package appeng.api.stacks;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** A fluid with its components. */
public final class AEFluidKey extends AEKey {
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
    }

    /** Null for an empty stack. */
    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(1));
    }

    public FluidStack toStack(int amount) {
        return stack.copyWithAmount(amount);
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEFluidKey k && FluidStack.isSameFluidSameComponents(stack, k.stack);
    }

    @Override
    public int hashCode() {
        return FluidStack.hashFluidAndComponents(stack);
    }

    @Override
    public String toString() {
        return stack.toString();
    }
}
