// Stand-in for Jade's IPluginConfig: nexus_systems only passes it through.
package snownee.jade.api.config;

public interface IPluginConfig {
}
