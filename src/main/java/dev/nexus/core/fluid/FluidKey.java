package dev.nexus.core.fluid;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** Identity of a fluid (fluid plus components), independent of amount. */
public final class FluidKey {

    /**
     * Decoded stacks are reduced to amount 1, so equal fluids compare and hash alike whatever
     * amount was stored.
     */
    public static final Codec<FluidKey> CODEC = FluidStack.CODEC.xmap(s -> new FluidKey(s.copyWithAmount(1)), k -> k.stack);
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidKey> STREAM_CODEC =
        FluidStack.STREAM_CODEC.map(s -> new FluidKey(s.copyWithAmount(1)), k -> k.stack);

    private final FluidStack stack; // amount 1, for display and matching
    private final int hash;

    private FluidKey(FluidStack stack) {
        this.stack = stack;
        // The hash is computed once here. The wrapped stack must never be modified afterwards,
        // including through displayStack, or equals and hashCode stop agreeing.
        this.hash = FluidStack.hashFluidAndComponents(this.stack);
    }

    /** Key from a stack (its amount is ignored). {@code null} if the stack is empty. */
    @Nullable
    public static FluidKey of(FluidStack stack) {
        // Empty stacks give null. Callers must check, as FluidFilters and
        // NetworkFluidHandler.drain do.
        if (stack.isEmpty()) return null;
        return new FluidKey(stack.copyWithAmount(1));
    }

    public static FluidKey of(Fluid fluid) {
        return new FluidKey(new FluidStack(fluid, 1));
    }

    public Fluid fluid() { return stack.getFluid(); }

    /** A stack of {@code amount} mB of this fluid. */
    public FluidStack toStack(int amount) { return stack.copyWithAmount(amount); }

    /** The display stack (amount 1). */
    public FluidStack displayStack() { return stack; }

    public boolean matches(FluidStack other) {
        // Amounts are ignored; only fluid and components are compared. An empty stack never
        // matches.
        return !other.isEmpty() && FluidStack.isSameFluidSameComponents(stack, other);
    }

    /** Mod that registered this fluid ("minecraft" for vanilla). */
    public String modId() {
        return BuiltInRegistries.FLUID.getKey(stack.getFluid()).getNamespace();
    }

    /** Registry name (e.g. "minecraft:water"). */
    public String registryName() {
        return BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString();
    }

    @Override
    public boolean equals(Object o) {
        // The cached hash is compared first as a cheap reject before the component comparison.
        return o == this
            || o instanceof FluidKey k
            && k.hash == hash
            && FluidStack.isSameFluidSameComponents(stack, k.stack);
    }

    @Override
    public int hashCode() { return hash; }

    @Override
    public String toString() { return registryName(); }
}
