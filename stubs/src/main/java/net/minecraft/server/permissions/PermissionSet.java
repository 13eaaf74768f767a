// Stand-in for Minecraft's PermissionSet: what a player or command source may do.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = p -> false;
    PermissionSet ALL_PERMISSIONS = p -> true;

    boolean hasPermission(Permission permission);

    /** The permissions of an operator level (0 to 4). */
    static PermissionSet forLevel(int level) {
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(level));
    }
}
