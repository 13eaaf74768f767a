// Stand-in for Minecraft's FluidModel: only what nexus_systems calls (plain: a sprite name, no tint).
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;

import org.jetbrains.annotations.Nullable;

public record FluidModel(Material.Baked stillMaterial, @Nullable FluidTintSource fluidTintSource) {}
