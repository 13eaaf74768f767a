// Stand-in for Mojang's Transformation: translation, left rotation, scale and right rotation as one matrix.
package com.mojang.math;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(null, null, null, null);

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;
    private final Matrix4f matrix;

    public Transformation(@Nullable Vector3f translation, @Nullable Quaternionf leftRotation, @Nullable Vector3f scale,
                          @Nullable Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1, 1, 1);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
        this.matrix = new Matrix4f().translation(this.translation).rotate(this.leftRotation).scale(this.scale).rotate(this.rightRotation);
    }

    public Transformation(@Nullable Matrix4f matrix) {
        this.matrix = matrix != null ? new Matrix4f(matrix) : new Matrix4f();
        this.translation = this.matrix.getTranslation(new Vector3f());
        this.leftRotation = this.matrix.getUnnormalizedRotation(new Quaternionf());
        this.scale = this.matrix.getScale(new Vector3f());
        this.rightRotation = new Quaternionf();
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }

    public Transformation compose(Transformation other) {
        return new Transformation(getMatrix().mul(other.matrix));
    }
}
