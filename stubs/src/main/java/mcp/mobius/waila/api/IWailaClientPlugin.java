// Stand-in for WTHIT's IWailaClientPlugin: only what nexus_systems overrides.
package mcp.mobius.waila.api;

/** A WTHIT plugin's client side; named in waila_plugins.json. */
public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
