// Stand-in for Minecraft's ResolvableModel: only what nexus_systems calls (plain).
package net.minecraft.client.resources.model;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    interface Resolver {}
}
