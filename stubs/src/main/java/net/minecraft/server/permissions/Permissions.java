// Stand-in for Minecraft's Permissions: the command-level permissions nexus_systems checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

    private Permissions() {
    }
}
