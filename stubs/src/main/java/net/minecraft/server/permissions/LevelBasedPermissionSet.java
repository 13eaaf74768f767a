// Stand-in for Minecraft's LevelBasedPermissionSet: the permissions of one operator level.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(PermissionLevel.ALL);
    public static final LevelBasedPermissionSet GAMEMASTER = new LevelBasedPermissionSet(PermissionLevel.GAMEMASTERS);
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(PermissionLevel.OWNERS);

    public static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return new LevelBasedPermissionSet(level);
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel need && level.isEqualOrHigherThan(need.level());
    }
}
