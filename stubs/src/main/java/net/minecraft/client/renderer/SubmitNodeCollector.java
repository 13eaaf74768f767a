// Stand-in for Minecraft's SubmitNodeCollector: only what nexus_systems calls (submissions are dropped).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
