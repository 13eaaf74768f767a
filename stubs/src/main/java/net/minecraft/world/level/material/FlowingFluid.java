// Stand-in for Minecraft's FlowingFluid: water and lava (plain: they do not flow).
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
}
