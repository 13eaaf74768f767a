// Stand-in for NeoForge's IKeyConflictContext: only what nexus_systems calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
