// Stand-in for Minecraft's fluid tint source: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.block;

import net.neoforged.neoforge.fluids.FluidStack;

public interface FluidTintSource {
    int colorAsStack(FluidStack stack);
}
