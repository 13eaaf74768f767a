// Stand-in for WTHIT's IPluginConfig: nexus_systems only passes it through.
package mcp.mobius.waila.api;

public interface IPluginConfig {
}
