// Stand-in for WTHIT's IWailaCommonPlugin: only what nexus_systems overrides.
package mcp.mobius.waila.api;

/** A WTHIT plugin's server/common side; named in waila_plugins.json. */
public interface IWailaCommonPlugin {
    void register(ICommonRegistrar registrar);
}
