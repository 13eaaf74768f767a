// Stand-in for Minecraft's PoseStack: only what nexus_systems calls (a plain matrix stack).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        stack.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().pose().rotate(rotation);
    }

    /**
     * This Pose holds only the position matrix, while Minecraft's also keeps a normal matrix that
     * rotation and scale update.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
