// Stand-in for Mojang's Transformation: translation, left rotation, scale and right rotation as one matrix.
package com.mojang.math;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Matrix4f matrix = new Matrix4f();

    public Transformation(@Nullable Vector3f translation, @Nullable Quaternionf leftRotation, @Nullable Vector3f scale,
                          @Nullable Quaternionf rightRotation) {
        if (translation != null) matrix.translate(translation);
        if (leftRotation != null) matrix.rotate(leftRotation);
        if (scale != null) matrix.scale(scale);
        if (rightRotation != null) matrix.rotate(rightRotation);
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }
}
