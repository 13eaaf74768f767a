// Stand-in for Mojang's Axis: rotations about the positive X and Y axes.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = rad -> new Quaternionf().rotationX(rad);
    Axis YP = rad -> new Quaternionf().rotationY(rad);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
