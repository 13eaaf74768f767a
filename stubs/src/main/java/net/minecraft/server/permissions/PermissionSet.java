// Stand-in for Minecraft's PermissionSet: what a player or command source may do.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** The permissions of an operator level (0 to 4): every command level up to it. */
    static PermissionSet forLevel(int level) {
        return permission -> permission instanceof Permission.HasCommandLevel need && level >= need.level().id();
    }
}
