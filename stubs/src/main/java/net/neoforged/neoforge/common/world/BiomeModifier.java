// Stand-in for NeoForge's BiomeModifier: plain (no world generation); the host keeps one per data file.
package net.neoforged.neoforge.common.world;

/**
 * NeoForge's is an interface.
 */
public class BiomeModifier {
}
