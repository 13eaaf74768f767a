// Stand-in for Minecraft's Permission: something a permission set may grant.
package net.minecraft.server.permissions;

public interface Permission {
    /** Granted to sets at or above an operator level. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
