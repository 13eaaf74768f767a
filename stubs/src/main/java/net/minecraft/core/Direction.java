// Stand-in for Minecraft's Direction: only what nexus_systems calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Locale;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, Axis.X, 1, 0, 0);

    /**
     * An unknown name decodes to null in this stub, where Minecraft's codec reports an error
     * instead.
     */
    public static final Codec<Direction> CODEC = Codec.STRING.xmap(Direction::byName, Direction::getSerializedName);
    public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Direction decode(ByteBuf buf) {
            return from3DDataValue(buf.readByte());
        }

        @Override
        public void encode(ByteBuf buf, Direction d) {
            buf.writeByte(d.ordinal());
        }
    };

    private final int data3d;
    private final int opposite;
    private final int data2d;
    private final Axis axis;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int data3d, int opposite, int data2d, Axis axis, int stepX, int stepY, int stepZ) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public static Direction from3DDataValue(int i) {
        return values()[Math.abs(i % 6)];
    }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    /** The direction a rotation turns the given one into. */
    public static Direction rotate(Matrix4fc matrix, Direction d) {
        Vector3f v = matrix.transformDirection(new Vector3f(d.stepX, d.stepY, d.stepZ));
        Direction best = d;
        float bestDot = -Float.MAX_VALUE;
        for (Direction c : values()) {
            float dot = v.x * c.stepX + v.y * c.stepY + v.z * c.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = c;
            }
        }
        return best;
    }

    public int get3DDataValue() {
        return data3d;
    }

    public Direction getOpposite() {
        return values()[opposite];
    }

    public Axis getAxis() {
        return axis;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    /** Turned a quarter clockwise around the vertical axis, seen from above. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    public float toYRot() {
        return (float) ((data2d & 3) * 90);
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
