// Stand-in for NeoForge's FluidType: only what nexus_systems calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static final int BUCKET_VOLUME = 1000;
}
