// Stand-in for Minecraft's Connection: only a type here; the host passes payloads in-process.
package net.minecraft.network;

/**
 * Empty here, unlike Minecraft's channel-backed Connection.
 */
public class Connection {
}
