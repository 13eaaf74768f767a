// Stand-in for Minecraft's Services: only what nexus_systems calls.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
