// Stand-in for Minecraft's Fluids: the vanilla fluids nexus_systems names, registered as host content.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final FlowingFluid WATER = register("water", new FlowingFluid());
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid());

    private Fluids() {
    }

    private static <F extends Fluid> F register(String id, F fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(id), fluid);
    }
}
