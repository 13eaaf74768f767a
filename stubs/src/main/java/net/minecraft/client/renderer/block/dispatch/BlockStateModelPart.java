// Stand-in for Minecraft's BlockStateModelPart: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModelPart {}
