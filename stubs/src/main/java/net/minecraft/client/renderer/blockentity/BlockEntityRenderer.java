// Stand-in for Minecraft's BlockEntityRenderer: only what nexus_systems calls (plain, nothing is drawn).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 camera,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breaking) {
        // Only the position is filled in this stub, while Minecraft's default also copies the
        // block state, type, light and breaking overlay.
        state.blockPos = blockEntity.getBlockPos();
    }

    void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
}
