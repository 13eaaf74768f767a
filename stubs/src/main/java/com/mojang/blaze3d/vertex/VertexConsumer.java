// Stand-in for Minecraft's VertexConsumer: only what nexus_systems calls (nothing is drawn).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setLight(int light);
}
