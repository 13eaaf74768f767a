// Stand-in for Minecraft's VoxelShape, kept as a list of boxes: only what nexus_systems calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        // This returns the boxes just as they were passed in, overlaps and all, whereas
        // Minecraft's toAabbs rebuilds them from the shape's merged voxel grid.
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = 1e9, y0 = 1e9, z0 = 1e9, x1 = -1e9, y1 = -1e9, z1 = -1e9;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.minX);
            y0 = Math.min(y0, b.minY);
            z0 = Math.min(z0, b.minZ);
            x1 = Math.max(x1, b.maxX);
            y1 = Math.max(y1, b.maxY);
            z1 = Math.max(z1, b.maxZ);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
