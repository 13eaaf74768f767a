// Stand-in for NeoForge's SimpleFluidContent: only what nexus_systems calls.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** An immutable fluid stack for use as a data component value. */
public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    /**
     * Built on CODEC, which here encodes an empty stack as well, whereas NeoForge maps this codec
     * over FluidStack's optional codec.
     */
    public static final Codec<SimpleFluidContent> CODEC = FluidStack.CODEC.xmap(SimpleFluidContent::copyOf, SimpleFluidContent::copy);
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC =
            FluidStack.OPTIONAL_STREAM_CODEC.map(SimpleFluidContent::copyOf, SimpleFluidContent::copy);

    private final FluidStack fluidStack;

    private SimpleFluidContent(FluidStack fluidStack) {
        this.fluidStack = fluidStack;
    }

    public static SimpleFluidContent copyOf(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : new SimpleFluidContent(stack.copy());
    }

    public FluidStack copy() {
        return fluidStack.copy();
    }

    public boolean isEmpty() {
        return fluidStack.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleFluidContent other && FluidStack.matches(fluidStack, other.fluidStack);
    }

    @Override
    public int hashCode() {
        return FluidStack.hashFluidAndComponents(fluidStack) * 31 + fluidStack.getAmount();
    }
}
