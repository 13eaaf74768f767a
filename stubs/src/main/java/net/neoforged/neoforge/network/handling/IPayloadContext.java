// Stand-in for NeoForge's IPayloadContext: only what nexus_systems calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** The side a payload arrived on: the receiving player (server player or client player). */
public interface IPayloadContext {
    Player player();
}
