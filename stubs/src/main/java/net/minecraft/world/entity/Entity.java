// Stand-in for Minecraft's Entity: only what nexus_systems calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void snapTo(Vec3 pos) {
        setPos(pos);
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public float getEyeHeight() {
        // Fixed at 0.25 here; Minecraft derives the eye height from the entity's pose and
        // dimensions.
        return 0.25f;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The horizontal direction the entity faces, from its yaw. */
    public Direction getDirection() {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public AABB getBoundingBox() {
        // A fixed box 0.25 wide and 0.25 tall here; Minecraft takes the box from the entity's
        // dimensions.
        return new AABB(x - 0.125, y, z - 0.125, x + 0.125, y + 0.25, z + 0.125);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public Component getName() {
        // Minecraft gives the custom name if one is set, else the type's translated description;
        // here it is the type's plain name.
        return Component.literal(type.toString());
    }

    public Component getDisplayName() {
        return getName();
    }

    /** One server tick of this entity; the stand-in moves nothing. */
    public void tick() {
    }
}
