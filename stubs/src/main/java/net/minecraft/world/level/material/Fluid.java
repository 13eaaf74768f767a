// Stand-in for Minecraft's Fluid: only what nexus_systems calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    private FluidState defaultState;

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isEmpty() ? 0 : 8);
        return defaultState;
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return (Holder.Reference<Fluid>) BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.FLUID.getKey(this);
        return key != null ? key.toString() : super.toString();
    }
}
