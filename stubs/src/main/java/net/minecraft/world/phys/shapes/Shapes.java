// Stand-in for Minecraft's Shapes: only what nexus_systems calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // A box whose min lies above its max gives an empty shape here, whereas Minecraft's
        // Shapes.box throws IllegalArgumentException.
        return x0 < x1 && y0 < y1 && z0 < z1 ? create(new AABB(x0, y0, z0, x1, y1, z1)) : EMPTY;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) all.addAll(s.boxes);
        return new VoxelShape(all);
    }

    /** True when the boxes together fill the whole unit cube (checked on a 1/16 grid). */
    public static boolean isFullBlock(VoxelShape shape) {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    double cx = (x + 0.5) / 16, cy = (y + 0.5) / 16, cz = (z + 0.5) / 16;
                    if (shape.boxes.stream().noneMatch(b -> b.contains(cx, cy, cz))) return false;
                }
            }
        }
        return true;
    }

}
